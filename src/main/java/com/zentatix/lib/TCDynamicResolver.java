package com.zentatix.lib;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p/>
 * This class will need to parse all the data containing a dynamic key and replace it by the desired data.
 * The values come from a list of stores -listed under ITCDynamicStore-. The SDK will access, in a
 * specific order, all the different stores and use the first non NULL string returned for the desired key.
 */
public class TCDynamicResolver
{
    // Keeping track of all the stores
    private ArrayList<ITCDynamicStore> storeList;

    public TCDynamicResolver()
    {
        super();
        this.storeList = new ArrayList<ITCDynamicStore>();
    }

    /**
     * Adding a new store to the store list
     */
    public void addStore(ITCDynamicStore store)
    {
        if(store != null) {
            this.storeList.add(store);
        }
    }

    /**
     * An index at or past the end appends through addStore. A lower index inserts there and gives
     * this store priority over the stores after it, since get returns the first non-null value.
     */
    public void insertStore(ITCDynamicStore store, int index)
    {
        if(index >= this.storeList.size())
        {
            addStore(store);
        }
        else
        {
            this.storeList.add(index, store);
        }
    }

    /**
     * Check the store list if one of the stores knows the key.
     *
     * @return true if one of the stores has a non null string for this key
     */
    public Boolean isKnown(String key) {
        // A null or empty key is never known, whatever the stores hold.
        if (key == null || key.isEmpty()) { return false; }

        for (ITCDynamicStore store : storeList) {
            if (store.get(key) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parameters are resolved before the URL. Each uses the stores as they stand at call time.
     */
    public void replaceDynamicVariableInTag(TCTag tag)
    {
        solveTagParameters(tag);
        solveTagURL(tag);
    }

    /**
     * Runs through all the parameters in the tag to replace their dynamic variables by the known values
     *
     * @param tag The tag that need to be replaced / modified i regard to the actual hit.
     */
    void solveTagParameters(TCTag tag)
    {
        String resolvedString;

        // Keys are visited in insertion order, through orderedKeys.
        for (String key : tag.dynamicStoreDelegate.orderedKeys)
        {
            resolvedString = tag.get(key);
            resolvedString = replaceKnownValues(resolvedString);

            tag.put(key, resolvedString);
        }
    }

    /**
     * Make sure the URL become cleaned from it's dynamic components
     *
     * @param tag The tag that will be processed before creating the request
     */
    void solveTagURL(TCTag tag)
    {
        if(tag.URL != null && !tag.URL.isEmpty())
        {
            tag.URL = replaceKnownValues(tag.URL);
        }
    }

    /**
     * This function will replace the dynamic variables of the given value by their known values.
     *
     * @param rawValue value having a potential component to replace
     * @return resolved value, unknown variables being left untouched
     */
    public String replaceKnownValues(String rawValue)
    {
        String myRawString = rawValue;

        // Getting a list of all the parameter to replace, replacing only the ones having a value
        ArrayList<String> parametersToReplace = TCParser.getDynamicVariables(myRawString);
        String value;

        for(String dynamicKey : parametersToReplace)
        {
            value = get(dynamicKey);
            if(value != null)
            {
                // The list of variables is taken from the raw value before any replacement. A
                // variable brought in by a substituted value is left as is unless the same key was
                // already listed. String.replace changes every occurrence.
                myRawString = myRawString.replace(dynamicKey, value);
            }
        }

        return myRawString;
    }

    /**
     * The first store in list order with a non-null value wins. Null is returned when no store
     * knows the key.
     */
    public String get(String key)
    {
        String value = null;

        for (ITCDynamicStore store : this.storeList)
        {
            value = store.get(key);
            if (value != null)
            {
                return value;
            }
        }

        return null;
    }

    /**
     * Function to call before the hit is sent. It will empty, in all the tag parameters, the dynamic
     * variables not recognized, except for the parameters set to #TC_EMPTY_VARIABLE_REMOVE_EQUAL#
     *
     * @param tag The actual TCtag in use for the container
     */
    public static void emptyNonExistingParametersInTag(TCTag tag)
    {
        String resolvedString;
        for (String key : tag.dynamicStoreDelegate.orderedKeys)
        {
            // The stored value must not be null, because equals is called on it.
            if(!tag.get(key).equals("#TC_EMPTY_VARIABLE_REMOVE_EQUAL#"))
            {
                resolvedString = tag.get(key);
                resolvedString = replaceValuesWithNil(resolvedString);

                tag.put(key, resolvedString);
            }
        }
    }

    /**
     * It will replace all remaining dynamic parameters in the value by an empty string
     *
     * @param rawValue The value to clean
     * @return The string with all dynamic parameters removed
     */
    private static String replaceValuesWithNil(String rawValue)
    {
        String myRawString = rawValue;

        // Getting a list of all the parameter to replace
        ArrayList<String> parametersToReplace = TCParser.getDynamicVariables(myRawString);

        for(String dynamicKey : parametersToReplace)
        {
            // Removes every occurrence of each variable the parser reports. For example, "id_#X#"
            // becomes "id_" when "#X#" is reported.
            myRawString = myRawString.replace(dynamicKey, "");
        }

        return myRawString;
    }
}
