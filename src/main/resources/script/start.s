# New game: clear the story globals, then open the town (1.s) at its start.
set MAP 0
set PET 0
set ANS 0
set T0 0
set T1 0
set T2 0
set SMALL 0
set BOSS 0
set ENTRY 1
# the right soft key opens the game menu (op 119 index 1 keeps that layout); loot drops on, keys on
call 118 10
call 119 1
call 71 true
call 117 false
# the hero (enemy.tbd row 0) made anew, with the two revive pills a new game gives
call 111 0
call 51 8 2 false
# the four active skills (op 122 learns one; actives before any passive)
call 122 0
call 122 1
call 122 2
call 122 3
call 32 "1.s"
