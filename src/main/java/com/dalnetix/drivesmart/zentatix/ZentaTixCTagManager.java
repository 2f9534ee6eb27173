/*
 * Keeps one manager per process, made on first use, holding a single ZentaTix instance.
 * initZentatix must run once with a context before any event counts. After that, each public event
 * method builds a fresh set of app variables and passes it to the library.
 */
package com.dalnetix.drivesmart.zentatix;

import android.content.Context;

import com.zentatix.lib.TCAppVars;
import com.zentatix.lib.ZentaTix;

/**
 * The app's analytics tags: screens (clickEvent) and user actions (executeEvent) become app
 * variables of the ZentaTix library, whose container (asset TCConf_3_1, refreshed from the CDN)
 * turns them into hits. Variables: #EVENT_TYPE# ("click" or "execute"), #CATEGORY#, #PAGE_EN#,
 * #PAGE_ES#, #EVENT_ID# and, for the sign-up screen, #NEWSLETTER#.
 */
public class ZentaTixCTagManager {

    /**
     * Passed with CONTAINER_ID to the ZentaTix constructor in initZentatix.
     */
    static final int SITE_ID = 3;
    static final int CONTAINER_ID = 1;

    private static ZentaTixCTagManager sharedManager;

    ZentaTix zentaTix;

    /**
     * Synchronized so that two first calls on different threads cannot create two managers.
     */
    public static synchronized ZentaTixCTagManager sharedTCDemoTagManager() {
        if (sharedManager == null) {
            sharedManager = new ZentaTixCTagManager();
        }
        return sharedManager;
    }

    public void initZentatix(Context context) {
        // Later calls, even with another context, keep the first instance and its context.
        if (zentaTix == null) {
            zentaTix = new ZentaTix(SITE_ID, CONTAINER_ID, context);
        }
    }

    public void clickEvent(String labelEn, String labelEs, String eventId) {
        execute(appVars("click", labelEn, labelEs, eventId));
    }

    /**
     * @param newsletter 1 when the newsletter box is ticked, else 0
     */
    public void clickEvent(String labelEn, String labelEs, String eventId, int newsletter) {
        TCAppVars appVars = appVars("click", labelEn, labelEs, eventId);
        // Sent as text: 1 becomes "1".
        appVars.put("#NEWSLETTER#", "" + newsletter);
        execute(appVars);
    }

    public void executeEvent(String category, String labelEn, String labelEs, String eventId) {
        TCAppVars appVars = appVars("execute", labelEn, labelEs, eventId);
        appVars.put("#CATEGORY#", category);
        execute(appVars);
    }

    private TCAppVars appVars(String eventType, String labelEn, String labelEs, String eventId) {
        // A new object for each event, so no variable carries over from one event to the next;
        // #CATEGORY#, for example, appears only on execute events.
        TCAppVars appVars = new TCAppVars();
        appVars.put("#EVENT_TYPE#", eventType);
        appVars.put("#PAGE_EN#", labelEn);
        appVars.put("#PAGE_ES#", labelEs);
        appVars.put("#EVENT_ID#", eventId);
        return appVars;
    }

    /** Events before initZentatix are dropped. */
    private void execute(TCAppVars appVars) {
        if (zentaTix != null) {
            zentaTix.execute(appVars);
        }
    }
}
