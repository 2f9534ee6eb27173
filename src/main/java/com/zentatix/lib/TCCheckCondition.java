package com.zentatix.lib;

import android.util.Log;

import java.util.ArrayList;

public class TCCheckCondition {

	/**
	 * Return copies of the tags in a container whose conditions match
	 * @param container
	 * @param appVars
	 * @param tc
	 * @return matching tag copies
	 */
	public static ArrayList<TCTag> findTagsInContainer(TCContainer container, TCAppVars appVars, ZentaTix tc){
		ArrayList<TCTag> matchingTags = new ArrayList<TCTag>();
		// A null container gives an empty list.
		if(container != null){
			for (TCTag tag : container.tags) {
				// The copy is checked and resolved, so the container's original tag keeps its
				// dynamic variables for later calls.
				TCTag tagCopy = tag.copyTCTag();
				// A fresh resolver per tag, holding that tag's own copy as a store.
				TCDynamicResolver dynSolver = new TCDynamicResolver();
				dynSolver.addStore(appVars);
				dynSolver.addStore(tc);
				dynSolver.addStore(container);
				dynSolver.addStore(tagCopy);
				dynSolver.addStore(TCState.getInstance());

				if(checkTag(tagCopy, dynSolver )){
					dynSolver.replaceDynamicVariableInTag(tagCopy);
					matchingTags.add(tagCopy);
				}
			}
		}
		return matchingTags;
	}
	
	
	static Boolean checkTag(TCTag tag, TCDynamicResolver dynSolver){
		TCLogger.getInstance().logMessage("Checking condition: "+ tag.toString(), Log.DEBUG);
		return tag.condition.checkRules(dynSolver);
	}

}
