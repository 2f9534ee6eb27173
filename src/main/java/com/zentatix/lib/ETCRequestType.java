/*
 * Request kinds, each returning a fixed code from 1 to 4 via getValue().
 */
package com.zentatix.lib;

public enum ETCRequestType {
	UNKNOWN(1),
	CONFIGURATION(2),
	HTTP(3),
	IMAGE(4);
	
	private int value;
	ETCRequestType(int value) {
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
}
