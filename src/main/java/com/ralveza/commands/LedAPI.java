/*
 * Sends short command frames to an LED display through the write and read methods inherited from
 * DeviceAPI, reporting success when write returns 0. Most setters turn their number into an ASCII
 * digit by adding 0x30, so 2 goes out as 0x32, the character '2'. LED_Display frames the encoded
 * text between 1B 51 41 and a CR byte, and Selial_LoopTest checks that four bytes written come
 * back unchanged.
 */
package com.ralveza.commands;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class LedAPI extends DeviceAPI {

    private static final String TAG = "LedAPI";

    public LedAPI(Context context) {
        super(context);
    }

    /**
     * LED_CursorFlag 光标闪烁控制命令
     * 0x1B 0x5F (n + 0x30)
     */
    public boolean LED_SetCursorFlag(int value) {
        int result;
        byte[] buf = new byte[3];
        buf[0] = 0x1B;
        buf[1] = 0x5F;
        // value + 0x30 maps 0..9 to '0'..'9'; the cast keeps the low 8 bits, and a sum below zero
        // makes parseInt throw NumberFormatException.
        buf[2] = (byte) Integer.parseInt(Integer.toHexString(value + 0x30), 16);

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }

    /**
     * LED_MoveCursor 定位光标
     * 0x1B 0x6C (n + 0x30)
     */
    public boolean LED_MoveCursor(int value) {
        int result;
        byte[] buf = new byte[3];
        buf[0] = 0x1B;
        buf[1] = 0x6C;
        buf[2] = (byte) Integer.parseInt(Integer.toHexString(value + 0x30), 16);

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }

    /**
     * LED_SetStatusLight 控制状态灯
     * 0x1B 0x73 (n + 0x30)
     */
    public boolean LED_SetStatusLight(int value) {
        int result;
        byte[] buf = new byte[3];
        buf[0] = 0x1B;
        buf[1] = 0x73;
        buf[2] = (byte) Integer.parseInt(Integer.toHexString(value + 0x30), 16);

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }

    /**
     * LED_ClearScreen 清屏操作
     * 0x0C
     */
    public boolean LED_ClearScreen() {
        int result;
        byte[] buf = new byte[1];
        buf[0] = 0x0C;

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }

    /**
     * LED_ClearLine 清空行
     * 0x18
     */
    public boolean LED_ClearLine() {
        int result;
        byte[] buf = new byte[1];
        buf[0] = 0x18;

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }

    /**
     * LED initialize
     * 0x1B 0x40
     */
    public boolean LED_Init() {
        int result;
        byte[] buf = new byte[2];
        buf[0] = 0x1B;
        buf[1] = 0x40;

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }


    /**
     * LED_BaudRate 设置波特率
     * <p>
     * 0x02 0x42 (n + 0x30)
     *
     * @param baud 波特率编号
     */
    public boolean LED_SetBaudRate(int baud) {
        int result;
        byte[] buf = new byte[3];
        buf[0] = 0x02;
        buf[1] = 0x42;
        // baud is a number for a rate, not the rate itself; 3 goes out as '3' (0x33).
        buf[2] = (byte) Integer.parseInt(Integer.toHexString(baud + 0x30), 16);

        result = write(buf, 0, buf.length, 100);

        return result == 0;
    }

    /**
     * LED_Display 显示字符
     * 0x1B 0x51 0x41 Data 0x0D
     *
     * @param text    要显示的文本
     * @param charset 字符集
     */
    public boolean LED_Display(String text, String charset) {
        int result;
        byte[] bytes = null;
        try {
            // An unsupported charset returns false before anything is written.
            bytes = text.getBytes(charset);

            // 3 header bytes plus the trailing CR; "12.50" in ASCII gives a 9-byte frame with the
            // text at 3..7 and 0x0D at 8.
            byte[] ledbuf = new byte[4 + bytes.length];
            ledbuf[0] = 0x1B;
            ledbuf[1] = 0x51;
            ledbuf[2] = 0x41;
            for (int i = 0; i < bytes.length; i++) {
                ledbuf[3 + i] = bytes[i];
            }
            ledbuf[ledbuf.length - 1] = 0x0D;

            result = write(ledbuf, 0, ledbuf.length, 100);

            return result == 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 串口自环测试
     */
    public boolean Selial_LoopTest() {

        int result;
        int readbytes;
        byte[] sendbuffer = new byte[4];
        byte[] readbuffer = new byte[4];
        // The test pattern is ASCII "1234"; it only matches if the line echoes the bytes back.
        sendbuffer[0] = 0x31;
        sendbuffer[1] = 0x32;
        sendbuffer[2] = 0x33;
        sendbuffer[3] = 0x34;

        result = write(sendbuffer, 0, sendbuffer.length, 100);

        if (result == 0) {
            // Reads up to 4 bytes with a 100 ms timeout and no terminator byte.
            readbytes = read(readbuffer, 0, readbuffer.length, 100, false, (byte) 0);
            // A short read fails the test even when the bytes that did arrive match.
            if (readbytes == sendbuffer.length) {
                if (sendbuffer[0] == readbuffer[0]
                        && sendbuffer[1] == readbuffer[1]
                        && sendbuffer[2] == readbuffer[2]
                        && sendbuffer[3] == readbuffer[3]) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
