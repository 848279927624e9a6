# The cave (MAP 3): boss 233 (actor 20) and two beasts; the south way out opens once the boss is dead.
set MAP 3
call 33 "后山洞穴"
call 35 "/cave.m"
call 96 21 201 "d" 96 160
call 96 22 201 "d" 384 160
call 110 201 2
if BOSS == 1 goto noboss
call 96 20 233 "u" 224 224
call 110 233 3
call 104 20 "bossdead.s" 0
noboss:
call 107 7 1 "fromcave.s"
call 107 8 1 "fromcave.s"
if ENTRY == 0 goto placed
call 97 7 2 "d"
placed:
set ENTRY 0
call 34
if BOSS == 1 goto open
# the boss: cave music, the way out (row 11) and the way back are shut while it lives; the view
# pans to it and the ground shakes while it speaks, then the hero steps in, his skill ready
call 41 "/logosound.mid"
call 43 7 11 false
call 43 8 11 false
call 89 "fromcave.s"
call 64 240 240 8 true
call 68 -1
call 39 "洞中魔头：哪里来的小子，受死吧！"
call 69
call 65 8 false
call 62 16
call 63 16
call 57 0
end
open:
call 107 7 11 "ending.s"
call 107 8 11 "ending.s"
