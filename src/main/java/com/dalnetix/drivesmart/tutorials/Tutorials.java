/*
 * Maps a TutorialType to a newly built Tutorial for the given activity, calling the matching
 * class's getInstance; each call builds a fresh object.
 */
package com.dalnetix.drivesmart.tutorials;

import android.app.Activity;

import com.dalnetix.drivesmart.tutorials.tutorial.MainTutorial;
import com.dalnetix.drivesmart.tutorials.tutorial.StartStopTutorial;
import com.dalnetix.drivesmart.tutorials.tutorial.TestTutorial;

public abstract class Tutorials {
	
	public static Tutorial getTutorial(Activity activity, TutorialType type){
		
		Tutorial tutorial;
		switch (type) {
		case main:
			tutorial = MainTutorial.getInstance(activity);
			break;
		case test:
			tutorial = TestTutorial.getInstance(activity);
			break;
		case startStop:
			tutorial = StartStopTutorial.getInstance(activity);
			break;

		// Only reached by a constant that has no case of its own, which then gets the main
		// tutorial.
		default:
			tutorial = MainTutorial.getInstance(activity);
			break;
		}
		
		return tutorial;
	}
}
