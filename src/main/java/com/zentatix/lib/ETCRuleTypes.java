/*
 * Rule operators, parsed from their string names by getTypeFromString.
 */
package com.zentatix.lib;

public enum ETCRuleTypes {
	EQUAL,
	NOTEQUAL,
	OR,
	NAND,
	ORMULTIPLE,
	ANDMULTIPLE,
	CONTAINS,
	EXISTS,
	GREATERTHAN,
	LESSTHAN,
	ISEMPTY,
	SAMPLING,
	UNKNOWN;

	/**
	 * Matching is exact and case-sensitive. The two multiple variants are read from "ORMULTI" and
	 * "ANDMULTI" rather than their constant names, and any unrecognised string gives UNKNOWN. A
	 * null argument throws NullPointerException because equals is called on it.
	 */
	public static ETCRuleTypes getTypeFromString(String ruleType){
        if (ruleType.equals("EQUAL"))
        	return EQUAL;
		else if (ruleType.equals("NOTEQUAL"))
			return NOTEQUAL;
		else if (ruleType.equals("OR"))
			return OR;
		else if (ruleType.equals("NAND"))
			return NAND;
		else if (ruleType.equals("ORMULTI"))
			return ORMULTIPLE;
		else if (ruleType.equals("ANDMULTI"))
			return ANDMULTIPLE;
		else if (ruleType.equals("CONTAINS"))
			return CONTAINS;
		else if (ruleType.equals("EXISTS"))
			return EXISTS;
		else if (ruleType.equals("GREATERTHAN"))
			return GREATERTHAN;
		else if (ruleType.equals("LESSTHAN"))
			return LESSTHAN;
		else if (ruleType.equals("ISEMPTY"))
			return ISEMPTY;
		else if (ruleType.equals("SAMPLING"))
			return SAMPLING;
		else
			return UNKNOWN;
	}
}
