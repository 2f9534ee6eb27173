/*
 * Serializable store of application variables that passes every put, get and remove to a
 * TCDynamicStore it owns. The Hashtable constructor copies its entries through put, so they get
 * the same handling as later puts. toString walks the store's orderedKeys list to build a debug
 * listing.
 */
package com.zentatix.lib;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class TCAppVars implements ITCDynamicStore, Serializable{
	
	private TCDynamicStore dynamicStore;
	
	public TCAppVars(){
		dynamicStore = new TCDynamicStore();
	}
	
	public TCAppVars(Hashtable<String, String> initialAppVars){
		dynamicStore = new TCDynamicStore();
		for (Map.Entry<String, String> entry : initialAppVars.entrySet()) {
			this.put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * returns App Variables and their values for debug purpose
	 */
	@Override
	public String toString(){
		String desc = "AppVars:\n";
		for (int i=0;i<dynamicStore.orderedKeys.size();i++)
		{
			String key = dynamicStore.orderedKeys.get(i);
			desc += ("(" + key + ": " + this.get(key) + ")");
			// A newline goes only between entries, so two keys give "AppVars:\n(a: 1)\n(b: 2)"
			// with no trailing newline.
			if (i!=dynamicStore.orderedKeys.size()-1){
				desc += "\n";
			}
		}
		return desc;
	}
	

	/* (non-Javadoc)
	 * @see com.zentatix.lib.ITCDynamicStore#put(java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String key, String value) {
		dynamicStore.put(key, value);
		
	}

	/* (non-Javadoc)
	 * @see com.zentatix.lib.ITCDynamicStore#get(java.lang.String)
	 */
	@Override
	public String get(String key) {
		return dynamicStore.get(key);
	}

	/* (non-Javadoc)
	 * @see com.zentatix.lib.ITCDynamicStore#remove(java.lang.String)
	 */
	@Override
	public String remove(String key) {
		return dynamicStore.remove(key);
	}
}
