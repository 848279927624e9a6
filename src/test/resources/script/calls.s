set N call 2 -3 "名字" true [4, "b"]
call 3 N
