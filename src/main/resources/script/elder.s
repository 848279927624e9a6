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
# he lends the hero his jade charm (equipment row 15), which the hero puts on
call 49 15
call 77 15
end
waiting:
if call 116 < 30 goto soon
call 39 "村长：野兽就在镇南的野外。"
end
soon:
call 39 "村长：快去镇南的野外吧，野兽就在那里。"
end
reward:
call 83 0
# he bows (action 2 facing down, its last frame held until op 79) and takes his charm back
call 60 true
call 56 1 9 true
call 39 "村长：多谢少侠！这块玉佩我收回了。"
call 79 1
call 60 false
call 78 3
call 50 15
end
done:
if call 82 1 goto stronger
call 38 "村长" "镇上太平多了。" ""
end
stronger:
call 38 "村长" "少侠越练越强了，镇上太平多了。" ""
