set ENTRY 2
call 32 "1.s"
