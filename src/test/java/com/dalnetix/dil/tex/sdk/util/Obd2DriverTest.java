package com.dalnetix.dil.tex.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.dalnetix.dil.tex.sdk.model.FixObd2;
import com.dalnetix.dil.tex.sdk.service.BluetoothService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How the driver reads ELM327 replies (as ConnectedThread hands them over, without the '>' prompt). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Obd2DriverTest {

    private final List<FixObd2> readings = new ArrayList<>();
    private String deviceName;
    private final Obd2Driver driver = new Obd2Driver(new Obd2Driver.OnObd2DataListener() {
        @Override
        public void onObd2Data(FixObd2 data) {
            readings.add(data);
        }

        @Override
        public void onDeviceName(String name) {
            deviceName = name;
        }
    }, new BluetoothService(new Handler(Looper.getMainLooper())));

    private void setUpAndPoll() {
        driver.initialize();
        driver.handleResponse("ATZ\r\r\rELM327 v1.5\r\n\r\n");
        for (int i = 0; i < 8; i++) {
            driver.handleResponse("OK\r\r");
        }
        assertTrue(driver.isInitialized());
        driver.enableTracking(true);
    }

    @Test
    public void repliesAreCleanedAndScaled() throws Exception {
        setUpAndPoll();
        driver.handleResponse("410D3C\r\r");
        driver.handleResponse("null410C1AF8\r\r");
        driver.handleResponse("41\r0480\r\n\r\n");
        assertTrue(readings.isEmpty());
        driver.handleResponse("41055A\r\r");

        assertEquals("ELM327 v1.5", deviceName);
        ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        assertEquals("{\"speed\":60,\"rpm\":1726,\"temp\":50,\"load\":50.19608}",
                mapper.writeValueAsString(readings.get(0)));
    }

    @Test
    public void unexpectedRepliesRestartSetUp() {
        for (String reply : new String[] {"NO DATA\r\r", "410C1AF8\r\r", "SEARCHING...\r410D3C\r\r"}) {
            setUpAndPoll();
            driver.handleResponse(reply);
            assertFalse(reply, driver.isInitialized());
        }
        assertTrue(readings.isEmpty());
    }
}
