# The shopkeeper: the shop (op 58, buy) or the bag (op 59, sell).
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
