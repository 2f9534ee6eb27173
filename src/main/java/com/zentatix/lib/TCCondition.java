/*
 * Holds rules that are combined with logical AND. copyTCCondition deep-copies each rule through
 * copyTCRule. checkRules evaluates and logs every rule, with no early exit, so an empty list
 * matches.
 */
package com.zentatix.lib;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class TCCondition implements Serializable
{
	
	public ArrayList<TCRule> rules;
	
	public TCCondition(){
		rules = new ArrayList<TCRule>();
	}
	
	public TCCondition copyTCCondition(){
		TCCondition conditionCopy = new TCCondition();
		for (TCRule rule : this.rules) {
			conditionCopy.rules.add(rule.copyTCRule());
		}
		return conditionCopy;
	}
	
	public Boolean checkRules(TCDynamicResolver dynSolver){
		Boolean allRulesMatching = true;
		for (TCRule rule : rules)
		{
			Boolean ruleMatched = rule.match(dynSolver);
			TCLogger.getInstance().logMessage((ruleMatched?"Matched    :":"NOT Matched:") + " " + rule.toString(),Log.DEBUG);
			// Using &= keeps the loop going after a failure, so every rule's result is logged.
			allRulesMatching &= (ruleMatched);
		}
		return allRulesMatching;
	}
	
	public String toString(){
		String desc = "";
		for(TCRule rule : rules){
			desc += rule.toString()+"\n";
		}
		return desc;
	}
}
