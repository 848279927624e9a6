set ENTRY 3
call 32 "2.s"
