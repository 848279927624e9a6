set ENTRY 1
call 32 "3.s"
