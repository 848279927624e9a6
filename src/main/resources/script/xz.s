# Xiaozhao: a dialog with her portrait and a choice; the first answer makes her the pet.
call 38 "小昭" "公子要去哪里？" "xz"
call 44 "小昭" ["带上我吧", "没什么"] false
set ANS call 45
if ANS == 0 goto follow
if call 37 0 2 == 1 goto careful
call 38 "小昭" "那我在这里等公子。" "xz"
end
careful:
call 38 "小昭" "公子路上小心，我在这里等你。" "xz"
end
follow:
call 55 2 false
call 38 "小昭" "好，我跟着公子。" "xz"
# she steps aside to the right, and the pet takes her place there
call 98 2 "r"
call 103 2 "r" 4 32
call 109 2
call 99 1
call 90 -2 160 96
set PET 1
