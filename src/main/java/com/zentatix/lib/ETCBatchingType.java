/*
 * Batching modes, each carrying a fixed integer code from 1 to 3.
 */
package com.zentatix.lib;

public enum ETCBatchingType{
	NOBATCHING(1),
	STATIC(2),
	AUTOMATIC(3);
	
	private int value;
	private ETCBatchingType(int value) {
		this.value = value;
	}

	public int getValue(){
		return this.value;
	}
}
