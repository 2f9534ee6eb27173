/*
 * Package-private queue states, each with a fixed integer code from 1 to 3.
 */
package com.zentatix.lib;

enum ETCWaitingQueueState {
	WAITING(1),
	EXECUTING(2),
	OFFLINE(3);

	private int value;
	ETCWaitingQueueState(int value) {
		this.value = value;
	}

	public int getValue(){
		return this.value;
	}
}
