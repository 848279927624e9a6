# The woodcutter (he stays by his tree) points at the cliff, warns of the beasts and offers the
# climb up the cliff (the SMALL mini-game); in the evening (hour 18 on) he says it is late.
call 75 4 0
call 56 4 9 true
if call 115 >= 18 goto late
call 38 "樵夫" "南边山洞里有魔头，小心。崖上有草药，要不要上去采？" ""
goto offer
late:
call 38 "樵夫" "天快黑了。南边山洞里有魔头，小心。崖上有草药，要不要上去采？" ""
offer:
call 129 4
call 44 "樵夫" ["去悬崖", "算了"] true
if call 45 == 0 goto climb
end
climb:
# his fee is one red soul stone (spriteStone row 0), if the hero has one
call 121 0 1
if call 91 0 == 0 goto hungry
call 39 "跟着小昭：左键、右键或5键跳到她站的石台上，别掉下去！"
goto up
hungry:
call 39 "没带干粮？快去快回。跟着小昭：左键、右键或5键跳到她站的石台上，别掉下去！"
up:
call 32 "5050.s"
