set ENTRY 1
call 32 "2.s"
