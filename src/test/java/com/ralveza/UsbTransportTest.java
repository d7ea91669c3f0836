package com.ralveza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralveza.commands.Ai500API;
import com.ralveza.commands.DeviceAPI;
import com.ralveza.stubs.DisplayStandIn;
import com.ralveza.stubs.UsbSerialChipShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialChipShadow.class)
public class UsbTransportTest {

    private final Ai500API api = new Ai500API(RuntimeEnvironment.getApplication());

    /** Connects with RTS/CTS, runs a command and a query, changes the rate and disconnects. */
    private void connectQueryAndDisconnect(int vendorId, int productId, int[] flowControlWrite) {
        DisplayStandIn display = UsbSerialChipShadow.plugIn(vendorId, productId, true, null);
        assertEquals(DeviceAPI.SUCCESS, api.connect("USB", 9600, 1));
        assertTrue(api.isConnect());
        assertEquals(9600, UsbSerialChipShadow.baudRate());
        // The CDC port gets no vendor write; each PL2303 variant gets exactly one, its
        // flow-control request as request, value and index.
        assertEquals(flowControlWrite == null ? 0 : 1, UsbSerialChipShadow.vendorWrites.size());
        if (flowControlWrite != null)
            assertArrayEquals(flowControlWrite, UsbSerialChipShadow.vendorWrites.get(0));

        // 60 characters and a header: longer than one 64-byte packet.
        assertTrue(api.DSP_SetWelMessage_2("Welcome", "ASCII"));
        assertEquals(65, display.frames.get(0).length);
        assertEquals("Ai500", api.DSP_GetModel());

        assertEquals(DeviceAPI.SUCCESS, api.setBaudrate(19200));
        // The new rate reaches the chip without a reconnect.
        assertEquals(19200, UsbSerialChipShadow.baudRate());
        assertEquals(DeviceAPI.SUCCESS, api.disconnect());
        assertFalse(api.isConnect());
    }

    @Test
    public void cdcVirtualComPort() {
        connectQueryAndDisconnect(0x0483, 0x5740, null);
    }

    @Test
    public void pl2303() {
        connectQueryAndDisconnect(0x067b, 0x2303, new int[]{0x01, 0x0000, 0x61});
    }

    @Test
    public void pl2303g() {
        // With flow control on the G chip gets index 0xFA; off, as in the loop test, it gets 0xFF.
        connectQueryAndDisconnect(0x067b, 0x23D3, new int[]{0x80, 0x0A, 0xFA});
    }

    @Test
    public void loopTestOverUsb() {
        // Product 23A3 is the other PL2303G ID; with loopback set the loop test passes without a
        // display.
        UsbSerialChipShadow.plugIn(0x067b, 0x23A3, true, null);
        UsbSerialChipShadow.loopback = true;
        assertEquals(DeviceAPI.SUCCESS, api.connect("USB", 9600, 0));
        assertArrayEquals(new int[]{0x80, 0x0A, 0xFF}, UsbSerialChipShadow.vendorWrites.get(0));
        assertTrue(api.Selial_LoopTest());
    }

    @Test
    public void connectFailsWithoutPermissionOrMatchingDevice() {
        UsbSerialChipShadow.plugIn(0x0483, 0x5740, false, null);
        // Without permission connect fails rather than waiting for the grant.
        assertEquals(DeviceAPI.FAIL, api.connect("USB", 9600, 0));
        assertFalse(api.isConnect());

        // An unknown vendor and product match no driver, so connect fails too.
        UsbSerialChipShadow.plugIn(0x1234, 0x5678, true, null);
        assertEquals(DeviceAPI.FAIL, api.connect("USB", 9600, 0));
    }
}
