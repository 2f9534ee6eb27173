package com.zentatix.lib;

/**
 *	Log can be written in Console, Web or in a file
 */
public enum ETCLogOutput {
	/**
	 * Constant order fixes ordinal(); NO_OUTPUT has ordinal 0.
	 */
	NO_OUTPUT,
	CONSOLE,
	WEB,
	FILE
}
