# The elder: offers task 0 (op 80, accept or refuse), takes it back when its goal is reached.
# Ops 80 and 83 read the NPC talked to, so they come before any dialog (op 38 lets it go).
if call 86 0 goto done
if call 84 0 goto reward
if call 81 0 goto waiting
call 80 0
if call 81 0 goto accepted
call 39 "村长：唉，那就算了。"
end
accepted:
call 46 "消灭野兽" "去镇南的野外看看。"
end
waiting:
call 39 "村长：野兽就在镇南的野外。"
end
reward:
call 83 0
call 39 "村长：多谢少侠！"
end
done:
call 38 "村长" "镇上太平多了。" ""
