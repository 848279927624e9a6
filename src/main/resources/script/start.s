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
# the four active skills (op 122 learns one; actives before any passive)
call 122 0
call 122 1
call 122 2
call 122 3
call 32 "1.s"
