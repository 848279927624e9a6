call 3 G
