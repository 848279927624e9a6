# Xiaozhao: a dialog with her portrait and a choice; the first answer makes her the pet.
call 38 "小昭" "公子要去哪里？" "xz"
call 44 "小昭" ["带上我吧", "没什么"] false
set ANS call 45
if ANS == 0 goto follow
call 38 "小昭" "那我在这里等公子。" "xz"
end
follow:
call 38 "小昭" "好，我跟着公子。" "xz"
call 109 2
call 99 1
set PET 1
