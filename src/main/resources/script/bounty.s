# Three beasts killed after the elder's errand (op 130 counts them): the town's bounty.
call 48 100 true
