/*
 * Stand-in for an ELM327 OBD2 adapter: the Bluetooth serial (SPP) device that the trip-data SDK's
 * Obd2Driver talks to. Not project code. It reads commands ending in '\r' from one stream and writes each
 * reply, ending in the "\r\r>" prompt, to the other: AT set-up commands (Z, I, E, S, L, DP, AT, ST, SP)
 * and mode 01 PIDs 04 (engine load), 05 (coolant), 0C (rpm) and 0D (speed), answered from a simple car:
 * rpm = 750 + 30 per km/h, load = 20 % + 1 % per 4 km/h, coolant 90 C; with the ignition off PIDs
 * answer "NO DATA". Echo, spaces and linefeeds are on after reset, as on the real adapter.
 */
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Elm327 extends Thread {

    private final InputStream commands;
    private final OutputStream replies;
    private final List<String> received = new ArrayList<>();

    private volatile int speedKmh;
    private volatile boolean ignition = true;
    private boolean echo;
    private boolean spaces;
    private boolean linefeeds;

    /** commands: what the host writes to the device; replies: what the host reads from it. */
    public Elm327(InputStream commands, OutputStream replies) {
        super("Elm327");
        this.commands = commands;
        this.replies = replies;
        setDaemon(true);
        reset();
    }

    public void setSpeed(int kmh) {
        speedKmh = kmh;
    }

    public void setIgnition(boolean on) {
        ignition = on;
    }

    /** The commands answered so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            while (!isInterrupted()) {
                // available() does not wait on the pipe's one-second poll, so each reply goes out at once
                if (commands.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int c = commands.read();
                if (c < 0) {
                    return;
                }
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String cmd = command.toString().trim().toUpperCase();
                command.setLength(0);
                String reply = (echo ? cmd + "\r" : "") + answer(cmd) + (linefeeds ? "\r\n\r\n>" : "\r\r>");
                synchronized (received) {
                    received.add(cmd);
                }
                replies.write(reply.getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the host closed the link
        }
    }

    private void reset() {
        echo = true;
        spaces = true;
        linefeeds = true;
    }

    private String answer(String cmd) {
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            if (at.equals("Z")) {
                reset();
                return "\r\rELM327 v1.5";
            } else if (at.equals("I")) {
                return "ELM327 v1.5";
            } else if (at.matches("E[01]")) {
                echo = at.endsWith("1");
            } else if (at.matches("S[01]")) {
                spaces = at.endsWith("1");
            } else if (at.matches("L[01]")) {
                linefeeds = at.endsWith("1");
            } else if (at.equals("DP")) {
                // The answer is fixed: ATSP is acknowledged but never changes it, while a real
                // ELM327 reports the protocol that was last set.
                return "AUTO, ISO 15765-4 (CAN 11/500)";
            } else if (!at.matches("AT[012]|ST[0-9A-F]{1,2}|SPA?[0-9A-C]")) {
                return "?";
            }
            return "OK";
        }
        // "01" mode, two hex digits of PID, and an optional count of expected replies, e.g. "010D2"
        if (!cmd.matches("01[0-9A-F]{2}[0-9]?")) {
            return "?";
        }
        if (!ignition) {
            return "NO DATA";
        }
        String pid = cmd.substring(2, 4);
        int[] data;
        switch (pid) {
            case "04":
                data = new int[] {Math.round((20 + Math.min(80, speedKmh / 4)) * 255 / 100f)};
                break;
            case "05":
                data = new int[] {90 + 40};
                break;
            case "0C":
                int raw = (750 + 30 * speedKmh) * 4;
                data = new int[] {raw >> 8 & 0xFF, raw & 0xFF};
                break;
            case "0D":
                data = new int[] {speedKmh & 0xFF};
                break;
            // This covers PID 00, the map of supported PIDs, which a real OBD2 car answers.
            default:
                return "NO DATA";
        }
        StringBuilder reply = new StringBuilder("41" + (spaces ? " " : "") + pid);
        for (int b : data) {
            reply.append(spaces ? " " : "").append(String.format("%02X", b));
        }
        return reply.toString();
    }
}
