package com.zentatix.lib;

import java.io.Serializable;

/**
 * {@link TCTag} describes one tag.
 */
public class TCTag implements ITCDynamicStore, Serializable {

	// MARK: - Fields
	// No need to create getters setters, let everyone access directly to read or modify
	// You should use the appropriate tools like put/get to set.

	/** Tag identifier */
	public String ID = "";
	/** Vendor ID of the tag */
	public String vendorID = "";
	/** Tag Type */
	public ETCTagType tagType = ETCTagType.Unknown;
	/**
	 * Event Type if this is an event tag<br/>
	 * Default event type is execute
	 */
	public ETCTagEventType eventType = ETCTagEventType.Execute;
	/** A condition to check before executing the tag */
	public TCCondition condition;
	/**
	 * Each tag owns its own store. The copy below fills a fresh store rather than sharing this
	 * one.
	 */
	public TCDynamicStore dynamicStoreDelegate; // Delegate  composition so we can change if we want without modifying all code.
	public String URL = "";
	
	// MARK: - Initializers & Singleton
	/**
	 * Constructor
	 */
	public TCTag() {
		this.dynamicStoreDelegate = new TCDynamicStore();
	}

	/**
	 * Returns the copy of self as another TCTag object.
	 * Note: Does not copy the delegate pointer.
	 * @return The copied tag object
	 */
	public TCTag copyTCTag() {
		TCTag copy = new TCTag();
		copy.ID = this.ID;
		copy.vendorID = this.vendorID;
		copy.tagType = this.tagType;
		copy.eventType = this.eventType;
		// The condition is copied through copyTCCondition, so changing the copy's condition leaves
		// this tag's condition untouched.
		copy.condition = this.condition != null ? this.condition.copyTCCondition() : null;
		
		// Keys are copied in orderedKeys order, so the copy keeps the same key order.
		for (String key: this.dynamicStoreDelegate.orderedKeys) {
			copy.put(key, this.get(key));
		}
		copy.URL = this.URL;
		
		return copy;
	}
	
	/**
	 * Returns the object short description text with shortToString method.
	 * @return The object description
	 */
	public String shortToString() {
		return "TAG "+this.ID;
	}
	
	/**
	 * Returns the object description text.
	 * @return The object description
	 */
	@Override
	public String toString() {
		String desc = "TAG "+this.ID+"\n";
		if (this.condition != null) {
			desc += this.condition.toString();
		}
		return desc;
	}
	
	// MARK: - ITCDynamicStore implementation (using delegate aggregation pattern)
	@Override
	public void put(String key, String value) { this.dynamicStoreDelegate.put(key, value); }

	@Override
	public String get(String key) { return this.dynamicStoreDelegate.get(key); }

	@Override
	public String remove(String key) { return this.dynamicStoreDelegate.remove(key); }
}
