/*
 * Tutorial kinds; their order matters, because the last constant is the one shown after a version
 * change.
 */
package com.dalnetix.drivesmart.tutorials;

import java.io.Serializable;

public enum TutorialType implements Serializable{
	main,
	test,
	startStop
}
