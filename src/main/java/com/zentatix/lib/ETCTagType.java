package com.zentatix.lib;

/**
 *	Defines the sort of a tag
 */
public enum ETCTagType {

	/**
	 * Names are mixed case, so valueOf needs exactly matching case.
	 */
	Analytics,
	Advertisement,
	Unknown
}
