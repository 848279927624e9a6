# The end: op 131 shows the closing story, then the main menu; it must be the last statement.
call 38 "张无忌" "魔头已除，该回光明顶了。" ""
call 131
