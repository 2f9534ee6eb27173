/*
 * Drives Obd2Driver by passing ELM327 replies straight to handleResponse, and collects readings
 * and the reported device name through its listener. setUpAndPoll answers the set-up handshake and
 * turns polling on. The tests then feed poll replies and check three things: what is read, when
 * set-up restarts, and, over a shadow Bluetooth socket, which commands the driver writes.
 */
package com.dalnetix.dil.tex.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dalnetix.dil.tex.sdk.model.FixObd2;
import com.dalnetix.dil.tex.sdk.service.BluetoothService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** How the driver reads ELM327 replies (as ConnectedThread hands them over, without the '>' prompt). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Obd2DriverTest {

    private final List<FixObd2> readings = new ArrayList<>();
    private String deviceName;
    /**
     * The driver writes its commands through this service, which only the last test connects.
     */
    private final BluetoothService bluetooth = new BluetoothService(new Handler(Looper.getMainLooper()));
    private final Obd2Driver driver = new Obd2Driver(new Obd2Driver.OnObd2DataListener() {
        @Override
        public void onObd2Data(FixObd2 data) {
            readings.add(data);
        }

        @Override
        public void onDeviceName(String name) {
            deviceName = name;
        }
    }, bluetooth);

    private void setUpAndPoll() {
        // initialize starts set-up. The ATZ reply carries the banner later reported as the device
        // name, and eight OK replies answer the remaining set-up commands, after which the driver
        // counts as initialized.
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
        // By the well-known OBD-II mode 01 formulas, 0x3C gives a speed of 60. 0x1AF8 is 6904, and
        // 6904 / 4 gives 1726 rpm.
        driver.handleResponse("410D3C\r\r");
        // The stray null prefix is cleaned off this reply.
        driver.handleResponse("null410C1AF8\r\r");
        // This reply is split across lines and is joined. 0x80 is 128, and 128 × 100 / 255 gives a
        // load of 50.19608.
        driver.handleResponse("41\r0480\r\n\r\n");
        // Nothing is emitted until the fourth value arrives. 0x5A is 90, and 90 − 40 gives a
        // temperature of 50, after which the four values form one FixObd2.
        assertTrue(readings.isEmpty());
        driver.handleResponse("41055A\r\r");

        assertEquals("ELM327 v1.5", deviceName);
        // Field visibility makes Jackson read the fields themselves, so the JSON shows the stored
        // values.
        ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        assertEquals("{\"speed\":60,\"rpm\":1726,\"temp\":50,\"load\":50.19608}",
                mapper.writeValueAsString(readings.get(0)));
    }

    @Test
    public void unexpectedRepliesRestartSetUp() {
        // Three replies each make the driver drop out of initialized: NO DATA, a reply for a
        // different value than the 010D2 request just written, and a reply preceded by
        // SEARCHING.... Set-up is rerun on the same driver before each one.
        for (String reply : new String[] {"NO DATA\r\r", "410C1AF8\r\r", "SEARCHING...\r410D3C\r\r"}) {
            setUpAndPoll();
            driver.handleResponse(reply);
            assertFalse(reply, driver.isInitialized());
        }
        // None of these replies produced a reading.
        assertTrue(readings.isEmpty());
    }

    @Test
    public void unreadableReplyRestartsSetUpOnceThenPollingResumes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        // The sink collects what is written to the socket for this device.
        InputStream requests = shadowOf(reader.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        bluetooth.connect(reader);
        // Waits up to about five seconds for the service to reach CONNECTED.
        for (int i = 0; i < 500 && bluetooth.getState() != BluetoothService.ConnectionState.CONNECTED; i++) {
            Thread.sleep(10);
        }
        setUpAndPoll();
        driver.handleResponse("NO DATA\r\r");
        // After the unreadable reply, the driver's last writes are the 010D2 poll and then a new
        // ATZ.
        assertTrue(sent(requests).endsWith("\r010D2\rATZ\r"));

        driver.handleResponse("ATZ\r\r\rELM327 v1.5\r\n\r\n");
        for (int i = 0; i < 8; i++) {
            driver.handleResponse("OK\r\r");
        }
        // sent() consumes what it reads, so this holds only what followed the first read: one
        // complete set-up sequence, then polling resumes with 010D2.
        assertEquals("ATZ\rATDP\rATS0\rATL0\rATAT0\rATST10\rATSPA0\rATE0\r010D2\r", sent(requests));
    }

    private static String sent(InputStream requests) throws Exception {
        // Reads only the bytes available right now, removing them from the stream.
        byte[] bytes = new byte[requests.available()];
        requests.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
