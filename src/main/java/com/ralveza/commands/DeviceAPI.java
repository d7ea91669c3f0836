/*
 * DeviceAPI opens one serial link and routes byte reads and writes to whichever backend connect
 * chose. A port name of "USB" scans attached USB devices and picks UsbSerialAPI or PL2303gAPI by
 * vendor and product id; any other name is treated as a device file opened through SerialAPI.
 * serialType records the choice, and write, read, disconnect, isConnect and setBaudrate all switch
 * on it. connect must therefore come first. Results use SUCCESS (0) and FAIL (-1), plus -2 when a
 * device file fails to open.
 */
package com.ralveza.commands;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralveza.io.PL2303gAPI;
import com.ralveza.io.SerialAPI;
import com.ralveza.io.UsbSerialAPI;
import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceAPI {
    private static final String TAG = "DeviceAPI";
    /**
     * Passed to both USB backends when they are built.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTION_USB_DISCONNECTED = "com.usbservice.USB_DISCONNECTED";

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    private Context mContext;

    private UsbManager usbManager;
    private UsbDevice device;

    private SerialAPI mIO;
    private PL2303gAPI mPL2303G;
    private UsbSerialAPI mUsbSerial;

    /**
     * Holds 0 for a device file, 1 for UsbSerialAPI, 2 for PL2303gAPI and -1 after a failed USB
     * scan. Before connect it holds the int default 0, so calls take the device-file branch and
     * fail because mIO is null.
     */
    private int serialType;
    /**
     * This is either "USB" or a device file path, and it is reused by setBaudrate to reopen the
     * file.
     */
    public String serialPort;
    public int baudRate;
    private int flowControl;

    public DeviceAPI(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * All three settings are stored before any attempt, so setBaudrate can reuse the port name and
     * flow control even after a failed connect.
     */
    public int connect(String serialPort, int baudRate, int flowControl) {
        this.serialPort = serialPort;
        this.baudRate = baudRate;
        this.flowControl = flowControl;
        serialType = -1;

        // 连接UsbSerial端口
        if (this.serialPort.equals("USB")) {
            // Dropping the previous USB backends means clearbuffer only touches the one built
            // below.
            mPL2303G = null;
            mUsbSerial = null;
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            // Each enumerate call rescans the device list, so the else-if branch scans a second
            // time.
            if (enumerate() == 1) {
                serialType = 1;
                mUsbSerial = new UsbSerialAPI(usbManager, mContext, ACTION_USB_PERMISSION);
                try {
                    // The one-second pause comes between building the backend and opening it, so
                    // connect on USB takes at least a second.
                    Thread.sleep(1000);

                    if (mUsbSerial.openUsbSerial(baudRate, flowControl) != 0)
                        return FAIL;

                    LogUtils.i(TAG, this.serialPort + " device is already connected");

                } catch (Exception e) {
                    e.printStackTrace();
                    return FAIL;
                }
            } else if (enumerate() == 2)
            {
                serialType = 2;
                mPL2303G = new PL2303gAPI(usbManager, mContext, ACTION_USB_PERMISSION);

                try {
                    Thread.sleep(1000);

                    if (mPL2303G.openUsbSerial(baudRate, flowControl) != 0)
                        return FAIL;

                    LogUtils.i(TAG, this.serialPort + " device is already connected");

                } catch (Exception e) {
                    e.printStackTrace();
                    return FAIL;
                }

            } else {
                return FAIL;
            }
        } else {
            serialType = 0;
            mIO = null;

            try {
                // A SecurityException from the constructor is logged and leaves mIO null, which
                // the next check turns into FAIL.
                mIO = new SerialAPI(new File(serialPort), baudRate, flowControl);

            } catch (SecurityException e) {
                LogUtils.i(TAG, "connect serial:" + serialPort + " Error:" + e.getMessage());
                e.printStackTrace();
            }

            if (mIO == null)
                return FAIL;

            // -2 means openDevice itself reported an error, while FAIL here means it returned 0
            // but the port still isn't open.
            if (!mIO.isOpen()) {
                if (mIO.openDevice() != 0)
                    return -2;

                if (!mIO.isOpen())
                    return FAIL;
            }
            LogUtils.i(TAG, mIO.getFilePath() + " device is already connected");
        }

        return SUCCESS;

    }

    /**
     * The buffers are cleared before closing, which costs 100 ms. serialType isn't reset, so a
     * second disconnect finds the backend null and returns FAIL.
     */
    public int disconnect() {
        clearbuffer();
        switch (serialType) {
            case 0:
                if (mIO == null)
                    return FAIL;
                if (mIO.isOpen()) {
                    if (mIO.closeDevice() != 0)
                        return FAIL;
                }

                mIO = null;
                LogUtils.i(TAG, serialPort + " device has been disconnected");
                break;

            case 1:
                if (mUsbSerial == null)
                    return FAIL;

                if (mUsbSerial.isOpen()) {
                    if (mUsbSerial.closeUsbSerial() != 0)
                        return FAIL;
                }

                mUsbSerial = null;
                LogUtils.i(TAG, serialPort + " device has been disconnected");
                break;

            case 2:
                if (mPL2303G == null)
                    return FAIL;

                if (mPL2303G.isOpen()) {
                    if (mPL2303G.closeUsbSerial() != 0)
                        return FAIL;
                }

                mPL2303G = null;
                LogUtils.i(TAG, serialPort + " device has been disconnected");
                break;

            default:
                return FAIL;
        }

        return SUCCESS;
    }

    public boolean isConnect() {
        switch (serialType) {
            case 0:
                // For a device file this calls openDevice, and reports connected only when that
                // returns 0.
                if ((mIO == null) || (mIO.openDevice() != 0)) {
                    return false;
                } else
                    return true;

            case 1:
                return ((mUsbSerial != null) && (mUsbSerial.isOpen()));

            case 2:
                return ((mPL2303G != null) && (mPL2303G.isOpen()));

            default:
                return false;
        }
    }

    /**
     * Every backend that is not null is cleared, not just the current one. The 100 ms sleep
     * happens on every call, even when nothing is open.
     */
    public void clearbuffer() {
        if (mUsbSerial != null) {
            LogUtils.i(TAG, serialPort + " clearbuffer");
            mUsbSerial.clear();
        }
        if (mPL2303G != null) {
            LogUtils.i(TAG, serialPort + " clearbuffer");
            mPL2303G.clear();
        }
        if (mIO != null) {
            LogUtils.i(TAG, mIO.getFilePath() + " clearbuffer");
            mIO.clear();
        }
        SystemClock.sleep(100);
    }

    public int write(byte[] writeBuffer, int offsetSize, int writeSize, int waitTime) {
        switch (serialType) {
            case 0:
                // Success needs the byte count from writeIO to equal writeSize - offsetSize. A
                // null mIO or a negative result gives FAIL, which never matches a positive size.
                return ((writeSize - offsetSize) == writeIO(writeBuffer, offsetSize, writeSize, waitTime)) ? SUCCESS : FAIL;

            case 1:
                // The USB backends receive the whole array and their return code is passed through
                // unchanged.
                return mUsbSerial.writeDataToSerial(writeBuffer);

            case 2:
                return mPL2303G.writeDataToSerial(writeBuffer);

            default:
                return FAIL;
        }
    }

    public int read(byte[] readBuffer, int offsetSize, int readSize, int waitTime, boolean isCheckChar, byte checkByte) {
        switch (serialType) {
            case 0:
                // The device-file path takes no stop byte, so isCheckChar and checkByte only reach
                // the USB backends.
                return readIO(readBuffer, offsetSize, readSize, waitTime);
            case 1:
                return mUsbSerial.readDataFromSerial(readBuffer, offsetSize, readSize, waitTime, isCheckChar, checkByte);
            case 2:
                return mPL2303G.readDataFromSerial(readBuffer, offsetSize, readSize, waitTime, isCheckChar, checkByte);

            default:
                return FAIL;
        }
    }

    private int writeIO(byte[] writeBuffer, int offsetSize, int writeSize, int waitTime) {
        if (mIO == null)
            return FAIL;
        LogUtils.i(TAG, mIO.getFilePath() + " writeIO 数据开始传输:" + ByteUtils.bytesToHexString(writeBuffer));

        int ret = mIO.writeBuffer(writeBuffer, offsetSize, writeSize, waitTime);

        // A negative count from SerialAPI becomes FAIL, and any other value is the number of bytes
        // written.
        if (ret < 0)
            return FAIL;
        else
            LogUtils.i(TAG, mIO.getFilePath() + " 数据传输结束 ");
        return ret;
    }

    private int readIO(byte[] readBuffer, int offsetSize, int readSize, int waitTime) {

        if (mIO == null) {
            LogUtils.e(TAG, serialPort + " io 为 null ");
            return FAIL;
        }
        LogUtils.i(TAG, mIO.getFilePath() + " readIO 数据开始读取");

        // The return value is the byte count read, or FAIL for a negative result. The logged hex
        // dump covers the whole buffer, not only the bytes just read.
        int ret = mIO.readBuffer(readBuffer, offsetSize, readSize, waitTime);

        if (ret < 0) {
            LogUtils.e(TAG, mIO.getFilePath() + " 数据读取不到");
            return FAIL;
        } else {
            LogUtils.i(TAG, mIO.getFilePath() + " 数据读取为:" + ByteUtils.bytesToHexString(readBuffer));
        }

        return ret;
    }

    // 1: UsbSerialAPI 设备, 2: PL2303G 设备, 0: 未找到
    private int enumerate() {
        // The first device matching one of the listed vendor and product pairs decides the result.
        // HashMap iteration order is unspecified, so with several matching devices attached either
        // may win. device is left pointing at the last device examined.
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

        Iterator<UsbDevice> iterator = deviceMap.values().iterator();

        while (iterator.hasNext()) {
            this.device = iterator.next();

            int deviceVID = device.getVendorId();
            int devicePID = device.getProductId();

            LogUtils.i(TAG, "vid: 0x" + ByteUtils.bytesToHexString(ByteUtils.intToBytes2(deviceVID)) +
                    " pid: 0x" + ByteUtils.bytesToHexString(ByteUtils.intToBytes2(devicePID)));

            if (((deviceVID == 0x0483) && (devicePID == 0x5740)) || (deviceVID == 0x067b && devicePID == 0x2303)) {
                return 1;
            } else if (((deviceVID == 0x067b) && (devicePID == 0x23A3)) || (deviceVID == 0x067b && devicePID == 0x23D3)) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * serialPort and flowControl are reused from connect. For a device file, the open SerialAPI is
     * closed and a new one is built with the new rate.
     */
    public int setBaudrate(int _baudRate) {
        switch (serialType) {
            case 0:
                // The old SerialAPI is closed and dropped before a new one is built with the new
                // rate, so a failed reopen leaves no usable port.
                if (mIO != null)
                    mIO.closeDevice();
                mIO = null;
                mIO = new SerialAPI(new File(serialPort), _baudRate, flowControl);
                if (!mIO.isOpen()) {
                    if (mIO.openDevice() != 0)
                        return -2;

                    if (!mIO.isOpen())
                        return FAIL;
                }
                LogUtils.i(TAG, mIO.getFilePath() + " setup Baud rate: " + _baudRate);
                return SUCCESS;

            case 1:
                // For USB backends a nonzero result from setBaudRate breaks out of the switch to
                // the final FAIL.
                if (mUsbSerial.setBaudRate(_baudRate) == 0) {
                    LogUtils.i(TAG, serialPort + " setup Baud rate: " + _baudRate);
                    return SUCCESS;
                }

                break;

            case 2:
                if (mPL2303G.setBaudRate(_baudRate) == 0) {
                    LogUtils.i(TAG, serialPort + " setup Baud rate: " + _baudRate);
                    return SUCCESS;
                }
                break;

            default:
                return FAIL;
        }
        return FAIL;
    }

}
