# The town (MAP 1). ENTRY: 1 start, 2 from the field, 0 a loaded save (the hero stays put).
set MAP 1
call 33 "平安镇"
call 35 "/town.m"
# the elder (npc 0 carries tasks 0-2), Xiaozhao until she follows, the shopkeeper
call 96 1 0 "d" 352 96
call 104 1 "elder.s" 0
if PET == 1 goto shop
call 96 2 1 "d" 128 96
call 104 2 "xz.s" 0
shop:
call 96 3 2 "u" 384 352
call 104 3 "shop.s" 0
call 107 7 14 "tofield.s"
call 107 8 14 "tofield.s"
if ENTRY == 0 goto placed
if ENTRY == 2 goto back
call 97 7 4 "d"
set INTRO 1
goto placed
back:
call 97 7 12 "u"
placed:
set ENTRY 0
call 34
# a new game: the view pans to the elder's side of the town and back, then the hero walks in
if INTRO == 0 goto marker
set INTRO 0
call 60 true
call 76 true 30
call 66 128 0 16 true
call 40 "平安镇：村长住在镇东头。" 2000
call 65 16 false
call 100 "d" 4 32 true
call 67 6
call 76 false 0
call 60 false
marker:
# the elder's marker: 1 offers, 2 taken, 3 to hand in, 0 the next task needs a higher level
set M 1
if call 81 0 goto taken
if call 84 0 goto ready
if call 86 0 goto done
goto mark
taken:
set M 2
goto mark
ready:
set M 3
goto mark
done:
set M 0
mark:
call 87 1 M
call 88
