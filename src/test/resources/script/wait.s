call 5
call 3 1
call 6
call 3 2
