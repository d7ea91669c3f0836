/*
 * Ai500API builds byte frames for display commands and sends them over the serial link inherited
 * from Dsp280API, using its write, read and clearbuffer. File commands read a short reply and
 * succeed only when it starts with "OK", while both picture commands report success from the write
 * alone. DSP_DisplayBinaryPicture decodes an image file and scales it to w by h. It then sends a
 * 13-byte header carrying position, byte count and CRC, followed by the raw bytes in 256-byte
 * packets.
 */
package com.ralveza.commands;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.CRC16X;
import com.ralveza.utils.ImageUtils;
import com.ralveza.utils.LogUtils;

/*
 *Ai500 专用命令
 *1.所有指令如果执行成功，应答“OK”
 */
public class Ai500API extends Dsp280API {
    private static final String TAG = "Ai500API";

    public Ai500API(Context mContext) {
        super(mContext);
    }

    // 删除文件
    public boolean DSP_DeleteFile(String fileName) {
        // The frame is this 4-byte header, the file name as ASCII, then this 5-byte trailer, so a
        // name "a.gif" gives 4 + 5 + 5 = 14 bytes.
        byte[] bytesHead = {2, 7, 5, 3};
        byte[] bytesEnd = {10, (byte) 0xAA, (byte) 0xAA, 0x55, 0x55};

        byte[] bytesFileName = ByteUtils.stringToAsciiBytes(fileName);

        byte[] bytes = new byte[bytesHead.length + bytesFileName.length + bytesEnd.length];

        System.arraycopy(bytesHead, 0, bytes, 0, bytesHead.length);
        System.arraycopy(bytesFileName, 0, bytes, bytesHead.length, bytesFileName.length);
        System.arraycopy(bytesEnd, 0, bytes, bytesHead.length + bytesFileName.length, bytesEnd.length);

        int len;
        byte[] buffer = new byte[3];

        if (write(bytes, 0, bytes.length, 100) == 0) // Write successful
        {
            // Reads at most 3 bytes within 1000 ms, with 0x0A passed as the stop byte.
            len = read(buffer, 0, buffer.length, 1000, true, (byte) 0x0A);

            // A one-byte reply fails here because buffer[1] keeps its zero initial value, so only
            // a reply beginning with "OK" counts as success.
            if ((len > 0) && (buffer[0] == 'O') && (buffer[1] == 'K')) {
                LogUtils.i(TAG, ByteUtils.bytesToAscii(buffer));
                return true;
            }
        }
        return false;
    }

    // 格式化用户文件
    public boolean DSP_FormatUserData() {
        // This is a fixed 12-byte frame: the command bytes, four zero bytes, and the same AA AA 55
        // 55 trailer that DSP_DeleteFile ends with.
        byte[] bytes = {2, 7, 5, 4, 0, 0, 0, 0, (byte) 0xAA, (byte) 0xAA, 0x55, 0x55};

        int len;
        byte[] buffer = new byte[3];

        if (write(bytes, 0, bytes.length, 100) == 0)// Write successful
        {
            // The reply is handled the same way as in DSP_DeleteFile.
            len = read(buffer, 0, buffer.length, 1000, true, (byte) 0x0A);

            if ((len > 0) && (buffer[0] == 'O') && (buffer[1] == 'K')) {
                LogUtils.i(TAG, ByteUtils.bytesToAscii(buffer));
                return true;
            }
        }
        return false;
    }

    // 显示动态图片
    public boolean DSP_ShowDynamicPicture(String fileName, int id, int x, int y) {

        LogUtils.i(TAG, fileName);

        byte[] bytesFileName = ByteUtils.stringToAsciiBytes(fileName);

        LogUtils.i(TAG, ByteUtils.bytesToHexString(bytesFileName));

        byte[] bytesX = ByteUtils.intToBytes2(x);
        byte[] bytesY = ByteUtils.intToBytes2(y);

        // The frame holds 8 bytes of command, id and coordinates, then the name, then one zero
        // terminator, so a name "ab" gives 9 + 2 = 11 bytes with the terminator at index 10.
        byte[] bytes = new byte[9 + bytesFileName.length];

        bytes[0] = 0x02;
        bytes[1] = 0x08;
        bytes[2] = 0x0A;

        // Only the low 8 bits of id are sent.
        bytes[3] = (byte) id;

        bytes[4] = bytesX[0];
        bytes[5] = bytesX[1];

        bytes[6] = bytesY[0];
        bytes[7] = bytesY[1];


        System.arraycopy(bytesFileName, 0, bytes, 8, bytesFileName.length);

        bytes[bytes.length - 1] = 0x00;

        // No reply is read, so true means only that the frame was written.
        if (write(bytes, 0, bytes.length, 100) == 0) // Write successful
        {
            return true;
        } else {
            return false;
        }
    }

    // 显示直接传输过来的图片
    synchronized public int DSP_DisplayBinaryPicture(String filePathName, int w, int h,int x, int y)
    {
        int writeSize;

        LogUtils.i(TAG, serialPort + " **发送图片到客显直接显示 FilePathName:" + filePathName + " x:" + x + " y:" + y);

        Bitmap orgBitmap = BitmapFactory.decodeFile(filePathName);
        Bitmap newBitmap = ImageUtils.scaleImageTo(orgBitmap,w,h);
        byte[] filebytes = ImageUtils.bitmapToByte(newBitmap);

        int fileSize = filebytes.length;

        if (fileSize == 0) {
            LogUtils.e(TAG, "  上传文件 加载文件失败");
            return -1;
        }
        // A CRC-16/CCITT-FALSE is taken over the whole scaled byte array and sent as the last two
        // header bytes.
        int fileCRC = CRC16X.crc_16_CCITT_False(filebytes, filebytes.length);

        LogUtils.i(TAG, serialPort + " 图片 FileSize:" + fileSize + " FileCRC:" + fileCRC);

        try {

            byte[] bytesX = ByteUtils.intToBytes2(x);
            byte[] bytesY = ByteUtils.intToBytes2(y);
            byte[] bytesFileSize = ByteUtils.intToBytes4(fileSize);
            byte[] bytesFileCRC = ByteUtils.intToBytes2(fileCRC);

            // The header holds the command bytes, x and y as two bytes each, the size as four
            // bytes and the CRC as two bytes: 3 + 2 + 2 + 4 + 2 = 13.
            byte[] mCmd = new byte[13];
            mCmd[0] = 0x02;
            mCmd[1] = 0x08;
            mCmd[2] = 0x0B;

            mCmd[3] = bytesX[0];
            mCmd[4] = bytesX[1];

            mCmd[5] = bytesY[0];
            mCmd[6] = bytesY[1];

            mCmd[7] = bytesFileSize[0];
            mCmd[8] = bytesFileSize[1];
            mCmd[9] = bytesFileSize[2];
            mCmd[10] = bytesFileSize[3];

            mCmd[11] = bytesFileCRC[0];
            mCmd[12] = bytesFileCRC[1];

            if (write(mCmd, 0, mCmd.length, 10) != 0)
                return -2;

            writeSize = 0;

            // Packets are 256 bytes with a shorter final one. For 600 bytes the packets are 256,
            // 256 and 88, and writeSize goes 256, 512, 768, which ends the loop even though it
            // passes fileSize.
            while ((fileSize - writeSize) > 0) {
                byte[] writeBytes = new byte[256];

                if ((fileSize - writeSize) < 256) {
                    writeBytes = new byte[fileSize - writeSize];
                }

                System.arraycopy(filebytes, writeSize, writeBytes, 0, writeBytes.length);

                LogUtils.i(TAG, serialPort + " 写数据包：" + ByteUtils.bytesToHexString(writeBytes));

                if (write(writeBytes, 0, writeBytes.length, 10) != 0) {
                    LogUtils.e(TAG, serialPort + " 写数据包失败（写错误）");
                    return -3;
                } else {
                    writeSize += 256;
                }
            }

        } finally {
            // This runs on every exit from the try, including the -2 and -3 returns, so each call
            // ends with a 10 ms pause.
            SystemClock.sleep(10);
        }

        LogUtils.i(TAG, serialPort + "   发送完成");
        // Discards whatever arrived on the link during the transfer, since this method reads no
        // reply.
        clearbuffer();

        return 0;

    }

}
