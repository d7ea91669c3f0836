/*
 * Stand-in for the USB-serial chip (CDC ACM, PL2303 or PL2303G) between the app and the display,
 * a device this machine lacks: a Robolectric shadow of UsbDeviceConnection, used through
 * @Config(shadows = UsbSerialChipShadow.class). It keeps the line coding and the vendor
 * (flow-control) writes, hands bulk OUT to an in-process DisplayStandIn (or, with loopback, back
 * to bulk IN) and gives the display's answers on bulk IN. plugIn does the host's part.
 */
package com.ralveza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class UsbSerialChipShadow {

    public static DisplayStandIn display;
    /** TX wired to RX: what goes out comes back. */
    public static boolean loopback;
    public static byte[] lineCoding;
    /** {request, value, index} of each vendor write (0x40). */
    public static final List<int[]> vendorWrites = new ArrayList<>();

    private static final Object lock = new Object();
    private static byte[] toHost = new byte[0];

    private static final OutputStream displayOutput = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (lock) {
                int old = toHost.length;
                toHost = Arrays.copyOf(toHost, old + len);
                System.arraycopy(b, off, toHost, old, len);
                lock.notifyAll();
            }
        }
    };

    /**
     * Plugs in a chip with the given ids, one interface with a bulk IN and a bulk OUT endpoint,
     * and a fresh display behind it that writes its files into folder (none when null).
     */
    public static DisplayStandIn plugIn(int vendorId, int productId, boolean permission, File folder) {
        synchronized (lock) {
            toHost = new byte[0];
        }
        loopback = false;
        lineCoding = null;
        vendorWrites.clear();
        display = new DisplayStandIn(folder, displayOutput, System.err);

        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", (vendorId == 0x0483) ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "USB serial", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return display;
    }

    /** The rate of the last SET_LINE_CODING, 0 before any. */
    public static int baudRate() {
        if (lineCoding == null)
            return 0;
        return (lineCoding[0] & 0xFF) | ((lineCoding[1] & 0xFF) << 8) | ((lineCoding[2] & 0xFF) << 16) | ((lineCoding[3] & 0xFF) << 24);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always reports success and ignores force, unlike Android, which returns false when the
        // interface cannot be claimed.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /**
     * Does nothing here, while Android's close releases the connection.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Only records SET_LINE_CODING and vendor writes and always returns length; unlike
        // Android, an IN request leaves buffer unfilled and no request ever fails.
        if (requestType == 0x21 && request == 0x20)
            lineCoding = Arrays.copyOf(buffer, length);
        else if (requestType == 0x40)
            vendorWrites.add(new int[]{request, value, index});
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            try {
                if (loopback)
                    displayOutput.write(buffer, offset, length);
                else
                    display.receive(buffer, offset, length);
            } catch (IOException e) {
                return -1;
            }
            return length;
        }
        synchronized (lock) {
            // A timeout of 0 makes the deadline now, so with no queued reply this returns -1 at
            // once, whereas Android treats 0 as waiting without limit.
            long deadline = System.currentTimeMillis() + timeout;
            while (toHost.length == 0 && System.currentTimeMillis() < deadline) {
                try {
                    lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            if (toHost.length == 0)
                return -1;
            int count = Math.min(length, toHost.length);
            System.arraycopy(toHost, 0, buffer, offset, count);
            toHost = Arrays.copyOfRange(toHost, count, toHost.length);
            return count;
        }
    }
}
