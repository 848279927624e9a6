# The boss is dead (run by the kill; experience and gold are already paid): its death plays and drops
# its weapon, the cave shakes (no keys meanwhile), its two beasts flee, and the ways out open: the
# view shows the south exit, which leads to the ending; the skill bar is put away for the news.
set BOSS 1
call 54 20
call 117 true
call 108 20 3
call 73 1200
call 117 false
call 102 [21, 22] "d" 4 32
call 43 7 11 true
call 43 8 11 true
call 107 7 1 "fromcave.s"
call 107 8 1 "fromcave.s"
call 74 true
call 72 120 96
call 53 true
call 39 "魔头倒下了！洞穴南边的出口打开了。"
call 53 false
call 74 false
call 61 "洞穴南边的出口已打开"
call 107 7 11 "ending.s"
call 107 8 11 "ending.s"
