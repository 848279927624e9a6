set K 7
if K == 7 goto yes
call 3 1
yes:
if call 4 goto no
call 3 2
end
no:
call 3 3
