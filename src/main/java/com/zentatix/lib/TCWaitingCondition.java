package com.zentatix.lib;

import java.io.Serializable;

/**
 * Holds only a name, fixed at construction. There is no setter.
 */
public class TCWaitingCondition implements Serializable {

	private String conditionName;
	
	public TCWaitingCondition(String conditionName) {
		this.conditionName = conditionName;
	}
	
	/** 
	 * Get the conditionName.
     * @return The condition name
     */
	public String getConditionName() {
		return this.conditionName;
	}
}
