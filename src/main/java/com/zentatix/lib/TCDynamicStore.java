package com.zentatix.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class will be used by the SDK to save local parameter specific to the current tag. As HashTable
 * does not preserve order of the element it stores, it uses an internal array storing the keys in
 * insertion order.
 * This class implement ITCDynamicStore to be used as a delegate
 *
 */
public class TCDynamicStore implements ITCDynamicStore, Serializable
{
	/**
	 * Both fields must hold the same keys. Hashtable rejects null keys and null values, so put
	 * needs a non-null value.
	 */
	public Hashtable<String, String > dynamicStore;
	public ArrayList<String> orderedKeys;

    /**
     * Keys are copied in the source Hashtable's iteration order, which is not necessarily the
     * order in which the caller filled it.
     */
    public TCDynamicStore(Hashtable<String, String> value)
    {
        this.dynamicStore = new Hashtable<String, String>();
        this.orderedKeys = new ArrayList<String>();

        for(Map.Entry<String, String> entry : value.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public TCDynamicStore()
	{
		this.dynamicStore = new Hashtable<String, String >();
		this.orderedKeys = new ArrayList<String>();
	}

    /**
     * This function will add a new key and value in the dynamic store pair
     *
     * @param value Value of the parameter
     * @param key Name of the new parameter
     */
    @Override
    public void put(String key, String value)
	{
		if(key != null)
		{
            // avoiding multiple insertion
            if(!orderedKeys.contains(key))
            {
                orderedKeys.add(key);
            }

			dynamicStore.put(key, value);
		}
	}

    /**
     * This function will return the value stored for the key
     *
     * @param key Name of the parameter
     */
    @Override
    public String get(String key)
	{
		return dynamicStore.get(key);
	}

	/**
     *  This function will remove a key from the dynamic store.
     *
     *  @param key Name of the parameter to remove
     */
    @Override
    public String remove(String key)
	{
		// Removing an absent key changes nothing and returns null.
		orderedKeys.remove(key);
		return dynamicStore.remove(key);
	}
}
