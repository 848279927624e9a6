# The shopkeeper: the shop (op 58, buy) or the bag (op 59, sell). The first visit of each day
# (year, month and day of the phone's clock) he gives a bun.
if call 112 != GY goto gift
if call 113 != GM goto gift
if call 114 == GD goto ask
gift:
set GY call 112
set GM call 113
set GD call 114
call 51 0 1 true
ask:
call 44 "掌柜：客官要买还是卖？" ["买", "卖", "离开"] true
set ANS call 45
if ANS == 0 goto buy
if ANS == 1 goto sell
end
buy:
call 58
end
sell:
call 59
