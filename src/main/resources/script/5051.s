# The end of the climb (run by the code at the top of the cliff or when no chances are left).
set SMALL 0
call 39 "你回到了山下。"
set ENTRY 1
call 32 "2.s"
