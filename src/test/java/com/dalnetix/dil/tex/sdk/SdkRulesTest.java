/*
 * Checks two timing rules with the shared harness. The upload keeps queued rows and backs off
 * after a refusal until the gateway accepts. The event gate keeps repeat events from the delegate
 * for 30 seconds.
 */
package com.dalnetix.dil.tex.sdk;

import static org.junit.Assert.assertEquals;

import com.dalnetix.dil.tex.sdk.model.Event;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GatewayHandler;
import standin.StandInServer;

/** The rules the SDK's jobs rest on: the upload's success code and back-off, the event gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkRulesTest {

    private final SdkHarness sdk = new SdkHarness();

    @Test
    public void refusedUploadKeepsRowsAndBacksOffUntil204() throws Exception {
        GatewayHandler gateway = StandInServer.start().gateway;
        DataHandler handler = sdk.dataHandler();
        String tripId = handler.startTracking();
        sdk.pump();
        Thread.sleep(5);
        handler.stopTracking();
        sdk.pump();

        // no user id: the gateway answers 400, so the rows stay and the delay doubles (1 s, 2 s, 4 s)
        sdk.advance(3);
        // START and STOP are still queued after 3 s: attempts came at 1 s and at 3 s (1 + 2).
        assertEquals(2, sdk.count("processing_queue"));
        assertEquals(2, sdk.count("triggeredEvents"));
        handler.setUserId("driver@example.com");
        sdk.pump();
        // Setting the user id does not reset the back-off. The next attempt waits 4 s after the
        // one at 3 s, landing at 7 s, so at 6 s both rows remain and at 7 s they are gone.
        sdk.advance(3);
        assertEquals(2, sdk.count("processing_queue"));
        sdk.advance(1);
        assertEquals(0, sdk.count("processing_queue"));
        assertEquals(2, gateway.fixes(tripId).size());
    }

    @Test
    public void eventGateHoldsBroadcastsFor30Seconds() throws Exception {
        DataHandler handler = sdk.dataHandler();
        handler.startTracking();
        sdk.pump();
        handler.setDelegate(sdk.recorder());
        sdk.heard.clear();

        // The first trigger is heard. The second one, and the one at 29 s, fall inside the
        // 30-second gate; the trigger at 30 s is heard again.
        handler.triggerEvent();
        sdk.pump();
        handler.triggerEvent();
        sdk.pump();
        sdk.advance(29);
        handler.triggerEvent();
        sdk.pump();
        assertEquals(Arrays.asList(Event.OTHER), sdk.heard);
        sdk.advance(1);
        handler.triggerEvent();
        sdk.pump();

        assertEquals(Arrays.asList(Event.OTHER, Event.OTHER), sdk.heard);
        // The gate only holds back the delegate: all four triggers are stored as OTHER events.
        assertEquals(Arrays.asList("START", "OTHER", "OTHER", "OTHER", "OTHER"),
                sdk.column("select event from triggeredEvents order by id"));
    }
}
