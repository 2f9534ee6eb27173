package com.zentatix.lib;

import java.util.ArrayList;

/**
 * Key/value storage is delegated to a TCDynamicStore. The other fields are public and set directly
 * by whoever builds the container.
 */
public class TCContainer implements ITCDynamicStore {
    public int siteID;
    /**
     * This is compared with the time elapsed since the last download, in the units of
     * TCState.getNow().
     */
    public double frequency;
    public String sampleVersion;
    public String IP;
    
    public ArrayList<TCTag> tags = new ArrayList<TCTag>();
    private TCDynamicStore dynamicStoreDelegate = new TCDynamicStore();
    
    
    
    
    /**
     * Put the key and value.
     *
     * @param key {@link String}
     * @param value {@link String}
     */
    @Override
    public void put(String key, String value) {
        dynamicStoreDelegate.put(key, value);
    }

    /**
     * Return the value given its key.
     *
     * @param key {@link String}
     * @return {@link String} Return the value given its key
     */
    @Override
    public String get(String key) {
        return dynamicStoreDelegate.get(key);
    }


    /**
     * Remove the key/value pair given its key.
     *
     * @param key {@link String}
     * @return {@link String} Return the result of the removal
     */
    @Override
    public String remove(String key) {
        return dynamicStoreDelegate.remove(key);
    }
    
}
