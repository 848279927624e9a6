# The boss is dead (run by the kill; experience and gold are already paid): its death plays and drops
# its weapon, and the way out leads to the ending.
set BOSS 1
call 54 20
call 39 "魔头倒下了！洞穴南边的出口打开了。"
call 107 7 11 "ending.s"
call 107 8 11 "ending.s"
