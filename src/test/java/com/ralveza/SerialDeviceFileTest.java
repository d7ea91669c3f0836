package com.ralveza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralveza.commands.Ai500API;
import com.ralveza.commands.DeviceAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SerialDeviceFileTest {

    private String stty(String path) throws Exception {
        // stty -a -F prints the current settings of the named terminal, including its speed and
        // crtscts state.
        Process process = new ProcessBuilder("stty", "-a", "-F", path).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        process.waitFor();
        return out;
    }

    @Test
    public void connectQueryAndDisconnect() throws Exception {
        try (SerialLine line = new SerialLine("ttyDspTest", false)) {
            Ai500API api = new Ai500API(RuntimeEnvironment.getApplication());
            assertEquals(DeviceAPI.SUCCESS, api.connect(line.path, 9600, 0));
            assertTrue(api.isConnect());
            assertTrue(stty(line.path).contains("speed 9600"));

            assertEquals(DeviceAPI.SUCCESS, api.write(new byte[]{2, 7, 22, 1}, 0, 4, 100));
            byte[] reply = new byte[20];
            // The read stops at the check byte 0 and counts it, so the reply compares with its
            // trailing NUL.
            int len = api.read(reply, 0, reply.length, 300, true, (byte) 0);
            assertEquals("Ai500\0", new String(reply, 0, len, StandardCharsets.US_ASCII));

            assertTrue(api.DSP_Init());
            assertEquals("Ai500", api.DSP_GetModel());
            // Frame 0 is the raw query above, so DSP_Init's frame is the second.
            assertArrayEquals(new byte[]{27, 64}, line.display.frames.get(1));

            assertEquals(DeviceAPI.SUCCESS, api.setBaudrate(19200));
            assertTrue(stty(line.path).contains("speed 19200"));
            assertEquals(0x0102, api.DSP_GetFirmwareVersion_VFD());

            assertEquals(DeviceAPI.SUCCESS, api.disconnect());
            assertFalse(api.isConnect());
        }
    }

    @Test
    public void loopTestNeedsTxWiredToRx() throws Exception {
        Ai500API api = new Ai500API(RuntimeEnvironment.getApplication());
        try (SerialLine line = new SerialLine("ttyLoopTest", true)) {
            assertEquals(DeviceAPI.SUCCESS, api.connect(line.path, 9600, 1));
            // The leading space keeps this from matching -crtscts.
            assertTrue(stty(line.path).contains(" crtscts"));
            assertTrue(api.Selial_LoopTest());
        }
        try (SerialLine line = new SerialLine("ttyNoLoopTest", false)) {
            assertEquals(DeviceAPI.SUCCESS, api.connect(line.path, 9600, 0));
            assertFalse(api.Selial_LoopTest());
            // Even with bytes waiting from the far end, the loop test still fails.
            try (FileOutputStream far = new FileOutputStream(line.path + ".far")) {
                far.write(new byte[]{0x31, 0x32});
            }
            assertFalse(api.Selial_LoopTest());
        }
    }

    @Test
    public void missingDeviceFileFailsToConnect() {
        Ai500API api = new Ai500API(RuntimeEnvironment.getApplication());
        // A path with no file makes connect fail with -2, and commands then return false.
        assertEquals(-2, api.connect("/tmp/no-such-tty", 9600, 0));
        assertFalse(api.isConnect());
        assertFalse(api.DSP_Init());
    }
}
