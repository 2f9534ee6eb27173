package com.zentatix.lib;

/**
 * String key/value store. TCAppVars implements it by delegating to TCDynamicStore.
 */
public interface ITCDynamicStore{
	
	/**
	 * store a key/value pair in the store
	 * @param key
	 * @param value
	 */
	void put(String key, String value);
	
	/**
	 * return the value linked to a given key
	 * @param key
	 * @return value
	 */
	String get(String key);
	
	/**
	 * removes the key/value pair from the store and return the value associated to the key
	 * @param key
	 * @return value
	 */
	String remove(String key);
	
}
