# The climbing mini-game (MAP 5050, SMALL): the code lays the steps and reruns this after a fall
# while chances are left. SMALL 1 must come right before op 33.
set MAP 5050
set SMALL 1
call 33 "悬崖"
call 35 "/cliff.m"
call 97 3 4 "d"
call 34
