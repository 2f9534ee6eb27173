package com.zentatix.lib;

import java.util.EnumSet;

/**
 * These are static entry points that forward debug settings to the TCState and TCLogger
 * singletons.
 */
public class TCDebug {

    /**
     * Set the debug level and specify the desired outputs.
     *
     * @param level {@link int} (@see TCLoggerLevel.java)
     * @param output {@link java.util.EnumSet<ETCLogOutput>} (@see ETCLogOutput.java)
     */
    public static void setDebugLevelAndOutput(int level, EnumSet<ETCLogOutput> output) {
        TCState.getInstance().setDebugLevelAndOutput(level, output);
    }

    /**
     * Trace notification internally dispatched by ZentaTix
     * Useful for debugging
     *
     * @param shouldLog {@link Boolean}
     */
    public static void setNotificationLog(Boolean shouldLog) {
        TCLogger.getInstance().setLogNotification(shouldLog);
    }



    
    
}
