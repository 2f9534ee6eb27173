/*
 * Serializable pair of a value to test and the list of values it may match, held in public fields.
 */
package com.zentatix.lib;

import java.io.Serializable;
import java.util.ArrayList;

public class TCConditionOperation implements Serializable {

	public TCConditionOperation(String test,ArrayList<String> values ){
		this.testAgainst = test;
		this.possibleValues = values;
	}

	public String testAgainst;
	public ArrayList<String> possibleValues;
}
