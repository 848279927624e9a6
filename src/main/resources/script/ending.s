# The end: the menus close, the music stops, Xiaozhao stays behind; op 131 shows the closing story,
# then the main menu; it must be the last statement.
call 120
call 42
call 38 "张无忌" "魔头已除，该回光明顶了。" ""
call 92
call 131
