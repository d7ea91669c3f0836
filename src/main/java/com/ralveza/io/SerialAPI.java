/*
 * Drives a serial line through its device file: openDevice sets the line with an stty run, then
 * opens one input and one output stream, and reads, writes and clears work only while both exist.
 * closeDevice drops both streams so a later openDevice starts fresh. Status comes back as 0 or a
 * negative code with a log line, not as an exception, except for the constructor's permission
 * check.
 */
package com.ralveza.io;

import com.ralveza.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial device file driven with plain file streams. The line (8 data bits, 1 stop bit, no
 * parity, raw, no echo, RTS/CTS when flowControl is not 0) is set by running stty.
 */
public class SerialAPI {
    private static final String TAG = "SerialAPI";

    private File mDevice;
    private int mBaudRate;
    private int mFlowControl;

    private FileInputStream mInput;
    private FileOutputStream mOutput;

    public SerialAPI(File device, int baudRate, int flowControl) {
        mDevice = device;
        mBaudRate = baudRate;
        mFlowControl = flowControl;

        // A missing file is let through here and reported by openDevice as -1; an existing file
        // without read and write access throws instead.
        if (device.exists() && (!device.canRead() || !device.canWrite()))
            throw new SecurityException("no read/write permission on " + device.getPath());

        openDevice();
    }

    public int openDevice() {
        if (isOpen())
            return 0;

        if (!mDevice.exists()) {
            LogUtils.e(TAG, getFilePath() + " does not exist");
            return -1;
        }

        // stty runs before the streams open, so the rate and raw mode are already set when the
        // first byte moves.
        if (setLine() != 0) {
            LogUtils.e(TAG, getFilePath() + " stty failed");
            return -2;
        }

        try {
            mInput = new FileInputStream(mDevice);
            mOutput = new FileOutputStream(mDevice);
        } catch (IOException e) {
            LogUtils.e(TAG, getFilePath() + " open Error:" + e.getMessage());
            closeDevice();
            return -3;
        }
        return 0;
    }

    private int setLine() {
        try {
            Process process = new ProcessBuilder("stty", "-F", getFilePath(), String.valueOf(mBaudRate),
                    "cs8", "-cstopb", "-parenb", "raw", "-echo", (mFlowControl == 0) ? "-crtscts" : "crtscts")
                    .redirectErrorStream(true).start();
            // The merged output is read to its end before waitFor so stty cannot stall on a full
            // pipe; its exit status, 0 on success, becomes the result.
            process.getInputStream().readAllBytes();
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            LogUtils.e(TAG, getFilePath() + " stty Error:" + e.getMessage());
            return -1;
        }
    }

    public boolean isOpen() {
        return (mInput != null) && (mOutput != null);
    }

    public int closeDevice() {
        int ret = 0;
        try {
            if (mInput != null)
                mInput.close();
            if (mOutput != null)
                mOutput.close();
        } catch (IOException e) {
            LogUtils.e(TAG, getFilePath() + " close Error:" + e.getMessage());
            ret = -1;
        }
        // Both streams are dropped even when a close threw, so isOpen turns false and the next
        // openDevice reopens.
        mInput = null;
        mOutput = null;
        return ret;
    }

    public String getFilePath() {
        return mDevice.getPath();
    }

    public void clear() {
        try {
            byte[] drop = new byte[256];
            while (isOpen() && mInput.available() > 0) {
                // Reads no more than available reports, at most 256 at a time, so draining never
                // blocks waiting for new input.
                mInput.read(drop, 0, Math.min(drop.length, mInput.available()));
            }
        } catch (IOException e) {
            LogUtils.e(TAG, getFilePath() + " clear Error:" + e.getMessage());
        }
    }

    /**
     * Writes buf[offset .. size) and returns how many bytes went out, -1 on error.
     */
    public int writeBuffer(byte[] buf, int offset, int size, int waitMs) {
        if (!isOpen())
            return -1;
        try {
            mOutput.write(buf, offset, size - offset);
            mOutput.flush();
            return size - offset;
        } catch (IOException e) {
            LogUtils.e(TAG, getFilePath() + " write Error:" + e.getMessage());
            return -1;
        }
    }

    /**
     * Fills buf from offset until size bytes have come or waitMs has passed; returns how many came.
     */
    public int readBuffer(byte[] buf, int offset, int size, int waitMs) {
        if (!isOpen())
            return -1;
        int count = 0;
        // waitMs is widened to long before scaling to nanoseconds so large waits don't overflow
        // int.
        long deadline = System.nanoTime() + waitMs * 1000000L;
        try {
            while (count < size) {
                int available = mInput.available();
                if (available > 0) {
                    // Taking at most what is available keeps read from blocking; with size 6 and 4
                    // bytes waiting it takes 4, then polls every 5 ms for the last 2 until the
                    // deadline.
                    count += mInput.read(buf, offset + count, Math.min(available, size - count));
                } else if (System.nanoTime() < deadline) {
                    Thread.sleep(5);
                } else {
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            LogUtils.e(TAG, getFilePath() + " read Error:" + e.getMessage());
            return -1;
        }
        return count;
    }
}
