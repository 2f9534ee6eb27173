/*
 * Shared constants; Application implements this interface so it can use them without qualifying
 * their names.
 */
package com.dalnetix.drivesmart;

public interface Constants {

	String TAG = "DD2";
	/**
	 * In seconds: 120 is two minutes and 60 is one minute.
	 */
	int WAIT_SECONDS = 120;
	int WAIT_SECONDS_STOP_DRIVING = 60;
	int MIN_SPEED_BACKGROUND = 6;

	// used for Events
    int EVENT_TYPE_NONE          = 0;
    int EVENT_TYPE_ACCELERATION  = 1;
    int EVENT_TYPE_TURNING_LEFT  = 2;
    int EVENT_TYPE_TURNING_RIGHT = 3;
    int EVENT_TYPE_BRAKING       = 4;

    // used for Requests
    int REQUEST_CODE_LOGIN          = 1;
    int REQUEST_CODE_SELECT_PICTURE = 2;
    int REQUEST_CODE_SEND_EMAIL     = 3;
	int REQUEST_CODE_PLAY_SERVICES	= 4;

	// Used to mark notifications
	int NOTIFICATION_SHARE_FRIENDS 			= 0;
	int NOTIFICATION_FRIEND_ACCEPTED 		= 1;
	int NOTIFICATION_SERVICE 		 		= 2;
    int NOTIFICATION_START_DRIVING			= 3;
	int NOTIFICATION_WANT_DISABLE_START		= 4;
	int NOTIFICATION_ACTIVE_SESSION         = 3;
	int NOTIFICATION_STOP_DRIVING           = 3;
	int NOTIFICATION_ACTION_DISABLE_START_AUTOMATIC = 98765;

	//Scores
    int WARNING_LEVEL_LOW_INDEX    = 1;
    int WARNING_LEVEL_MEDIUM_INDEX = 4;
	int WARNING_LEVEL_HIGH_INDEX   = 6;
	/**
	 * Both arrays hold seven entries, so the level indexes 1, 4 and 6 are in range; index 4 reads
	 * threshold 0.6 and score 15.
	 */
	float[] WARNING_LEVEL_THRESHOLD_ARRAY = new float[] {0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f};
	float[] WARNING_LEVEL_SCORE_ARRAY     = new float[] {1f, 5f, 7.5f, 10f, 15f, 20f, 30f};


}
