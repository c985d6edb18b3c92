// Counts down from five
	push 5
loop:	push 1
	sub
	dup
	jneq loop	// back to loop until zero
	out
