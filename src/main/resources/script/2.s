# The field south of the town (MAP 2): beasts, the gate to the town (row 1) and to the cave (row 10).
# ENTRY 3: back from the cave.
set MAP 2
call 33 "镇南野外"
call 35 "/field.m"
call 96 4 5 "d" 224 192
call 104 4 "woodman.s" 0
call 107 7 1 "totown.s"
call 107 8 1 "totown.s"
call 96 10 201 "d" 416 288
call 96 11 201 "r" 64 320
call 96 12 204 "u" 384 320
call 96 13 204 "l" 128 224
call 110 201 1
call 110 204 2
call 107 7 10 "tocave.s"
call 107 8 10 "tocave.s"
if ENTRY == 0 goto placed
if ENTRY == 3 goto fromcave
call 97 7 3 "d"
goto placed
fromcave:
call 97 7 8 "u"
placed:
set ENTRY 0
call 34
call 47 "2.sm"
call 41 "/fight2.mid"
call 52 "镇南野外：小心野兽出没"
# task 0's goal: having come here; the beasts run from the hero, and three kills earn a bounty
if call 81 0 goto patrol
end
patrol:
call 85 0
call 101 [10, 11, 12, 13] ["r", "l", "r", "u"] [4, 4, 4, 4] [32, 32, 32, 32]
call 39 "野兽见了你都逃走了。回去告诉村长吧。"
call 130 3 "bounty.s"
