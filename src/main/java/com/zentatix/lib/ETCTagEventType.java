/*
 * Four tag event kinds, plain constants with no attached values.
 */
package com.zentatix.lib;

public enum ETCTagEventType {
	Init,
	Execute,
	CustomURL,
	Unknown;
}
