# The field south of the town (MAP 2). Monsters come later.
set MAP 2
call 33 "镇南野外"
call 35 "/field.m"
call 96 4 5 "d" 224 192
call 104 4 "woodman.s" 0
call 107 7 1 "totown.s"
call 107 8 1 "totown.s"
if ENTRY == 0 goto placed
call 97 7 3 "d"
placed:
set ENTRY 0
call 34
# task 0's goal: having come here
if call 81 0 goto patrol
end
patrol:
call 85 0
call 39 "野兽见了你都逃走了。回去告诉村长吧。"
