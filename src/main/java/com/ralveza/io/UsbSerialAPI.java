/*
 * Talks to a USB-serial adapter through Android's host API: the constructor picks the first
 * attached device that isSupported accepts and asks for permission, and openUsbSerial opens it,
 * claims the interface holding a bulk endpoint pair and sets the line with control transfers.
 * Writes split data into bulk OUT packets; reads drain the last bulk IN packet kept in mPending
 * before fetching another. Subclasses change only the device match and the flow-control request.
 */
package com.ralveza.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralveza.utils.LogUtils;

import java.util.Arrays;

/**
 * A USB-serial adapter on Android's USB host API: an STM32 virtual COM port (0483:5740, CDC ACM)
 * or a PL2303 (067b:2303).
 */
public class UsbSerialAPI {
    private static final String TAG = "UsbSerialAPI";
    private static final int TIMEOUT = 1000;

    private UsbManager mManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    // Bytes of the last bulk IN packet that no read has taken yet.
    private byte[] mPending = new byte[0];
    private int mPendingStart;

    public UsbSerialAPI(UsbManager manager, Context context, String permissionAction) {
        mManager = manager;
        for (UsbDevice device : manager.getDeviceList().values()) {
            // isSupported is virtual, so a subclass override already decides here, during the base
            // constructor.
            if (isSupported(device.getVendorId(), device.getProductId())) {
                mDevice = device;
                break;
            }
        }
        if (mDevice != null && !manager.hasPermission(mDevice)) {
            LogUtils.i(TAG, mDevice.getDeviceName() + " request permission");
            // The grant arrives later as a broadcast of permissionAction; until then openUsbSerial
            // fails with -2.
            manager.requestPermission(mDevice, PendingIntent.getBroadcast(context, 0,
                    new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
        }
    }

    protected boolean isSupported(int vendorId, int productId) {
        return (vendorId == 0x0483 && productId == 0x5740) || (vendorId == 0x067b && productId == 0x2303);
    }

    /**
     * RTS/CTS on (flowControl not 0) or off. CDC ACM has no request for it.
     */
    protected int setFlowControl(int flowControl) {
        // Any device not from vendor 067b, here the CDC port, gets no request and reports success.
        if (mDevice.getVendorId() != 0x067b)
            return 0;
        return controlTransfer(0x40, 0x01, 0x0000, (flowControl != 0) ? 0x61 : 0x00, null);
    }

    protected int controlTransfer(int requestType, int request, int value, int index, byte[] data) {
        int ret = mConnection.controlTransfer(requestType, request, value, index, data,
                (data == null) ? 0 : data.length, TIMEOUT);
        // Any non-negative transfer length counts as success, so callers only ever see 0 or -1.
        return (ret < 0) ? -1 : 0;
    }

    public int openUsbSerial(int baudRate, int flowControl) {
        if (mDevice == null) {
            LogUtils.e(TAG, "no device");
            return -1;
        }
        if (!mManager.hasPermission(mDevice)) {
            LogUtils.e(TAG, mDevice.getDeviceName() + " no permission");
            return -2;
        }
        mConnection = mManager.openDevice(mDevice);
        if (mConnection == null) {
            LogUtils.e(TAG, mDevice.getDeviceName() + " open failed");
            return -3;
        }

        // The interface that holds a bulk IN and a bulk OUT endpoint: the data interface for CDC,
        // interface 0 for the PL2303.
        for (int i = 0; i < mDevice.getInterfaceCount() && mInterface == null; i++) {
            UsbInterface usbInterface = mDevice.getInterface(i);
            // Resetting per interface keeps one interface's lone endpoint from pairing with
            // another's; the loop stops at the first full pair, so both endpoints belong to
            // mInterface.
            mEndpointIn = null;
            mEndpointOut = null;
            for (int k = 0; k < usbInterface.getEndpointCount(); k++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    mEndpointIn = endpoint;
                else
                    mEndpointOut = endpoint;
            }
            if (mEndpointIn != null && mEndpointOut != null)
                mInterface = usbInterface;
        }

        if (mInterface == null || !mConnection.claimInterface(mInterface, true)) {
            LogUtils.e(TAG, mDevice.getDeviceName() + " claim interface failed");
            mInterface = null;
            mConnection.close();
            mConnection = null;
            return -4;
        }

        // Order matters: rate first, then request 0x22 with value 3, then flow control; the first
        // failure skips the rest and closes the connection with -5.
        if (setBaudRate(baudRate) != 0
                || controlTransfer(0x21, 0x22, 0x03, 0, null) != 0
                || setFlowControl(flowControl) != 0) {
            LogUtils.e(TAG, mDevice.getDeviceName() + " line setup failed");
            closeUsbSerial();
            return -5;
        }
        return 0;
    }

    /**
     * SET_LINE_CODING: the rate little-endian, one stop bit, no parity, 8 data bits.
     */
    public int setBaudRate(int baudRate) {
        if (mConnection == null)
            return -1;
        // For 9600 (0x2580) the block is 80 25 00 00 00 00 08.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), 0, 0, 8};
        return controlTransfer(0x21, 0x20, 0, 0, lineCoding);
    }

    public int writeDataToSerial(byte[] data) {
        if (mConnection == null)
            return -1;
        int packetSize = mEndpointOut.getMaxPacketSize();
        // Chunks of the endpoint's packet size: a 65-byte frame on a 64-byte endpoint goes as 64
        // then 1; an empty array sends nothing and returns 0.
        for (int offset = 0; offset < data.length; offset += packetSize) {
            int length = Math.min(packetSize, data.length - offset);
            // A short or failed chunk stops the loop, so earlier chunks may already have gone out.
            if (mConnection.bulkTransfer(mEndpointOut, data, offset, length, TIMEOUT) != length) {
                LogUtils.e(TAG, mDevice.getDeviceName() + " bulk OUT failed");
                return -1;
            }
        }
        return 0;
    }

    /**
     * Reads until size bytes have come, or with isCheckChar checkByte has come (kept in buf), or
     * waitMs has passed; returns how many came.
     */
    public int readDataFromSerial(byte[] buf, int offset, int size, int waitMs, boolean isCheckChar, byte checkByte) {
        if (mConnection == null)
            return -1;
        int count = 0;
        long deadline = System.nanoTime() + waitMs * 1000000L;
        while (count < size) {
            // A new packet is fetched only when mPending is used up, so leftover bytes from an
            // earlier call are returned first, even after the deadline.
            if (mPendingStart >= mPending.length) {
                // The remaining wait becomes the bulk timeout, so a silent line ends the loop at
                // the deadline; an empty or failed transfer just loops to recompute it.
                int left = (int) ((deadline - System.nanoTime()) / 1000000L);
                if (left <= 0)
                    break;
                byte[] packet = new byte[mEndpointIn.getMaxPacketSize()];
                int received = mConnection.bulkTransfer(mEndpointIn, packet, 0, packet.length, left);
                if (received > 0) {
                    // Only the received part is kept: with 10 bytes in and size 4, 4 go to buf and
                    // 6 wait in mPending for the next read.
                    mPending = Arrays.copyOf(packet, received);
                    mPendingStart = 0;
                }
                continue;
            }
            byte b = mPending[mPendingStart++];
            buf[offset + count++] = b;
            if (isCheckChar && b == checkByte)
                break;
        }
        return count;
    }

    public void clear() {
        mPending = new byte[0];
        mPendingStart = 0;
        if (mConnection == null)
            return;
        // Drains bulk IN with a 10 ms timeout until a transfer returns nothing, after dropping any
        // buffered packet.
        byte[] packet = new byte[mEndpointIn.getMaxPacketSize()];
        while (mConnection.bulkTransfer(mEndpointIn, packet, 0, packet.length, 10) > 0) ;
    }

    public boolean isOpen() {
        return mConnection != null;
    }

    public int closeUsbSerial() {
        if (mConnection == null)
            return 0;
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
        mInterface = null;
        return 0;
    }
}
