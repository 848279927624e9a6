# The woodcutter warns of the beasts and offers the climb up the cliff (the SMALL mini-game).
call 38 "樵夫" "南边山洞里有魔头，小心。崖上有草药，要不要上去采？" ""
call 44 "樵夫" ["去悬崖", "算了"] true
if call 45 == 0 goto climb
end
climb:
call 39 "跟着小昭：左键、右键或5键跳到她站的石台上，别掉下去！"
call 32 "5050.s"
