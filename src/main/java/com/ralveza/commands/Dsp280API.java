/*
 * Builds byte-frame commands for a display device and sends them through the write and read
 * methods inherited from Dsp220API, reporting success when write returns 0. Frames start with 02
 * 07 or 02 08; coordinates go out as two bytes each via ByteUtils.intToBytes2, colours as separate
 * R, G, B bytes, and text or file names end with a zero byte. DSP_UploadPicture is the one
 * multi-step exchange: it scales and encodes an image, announces name, size and CRC, requires an
 * "OK" reply, streams 256-byte packets, then compares the CRC line the device returns with the one
 * computed locally. Progress and errors from that upload go to the single optional UploadListener,
 * and the method is synchronized so two uploads on one instance cannot run at once.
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

import java.io.UnsupportedEncodingException;

public class Dsp280API extends Dsp220API {

    private static final String TAG = "Dsp280API";

    public Dsp280API(Context context) {
        super(context);
    }

    /**
     * 查询设备信息 LCD
     * 02 07 16 02
     */
    public int DSP_GetFirmwareVersion_LCD() {
        byte[] buf = new byte[4];
        byte[] response = new byte[1];
        buf[0] = 0x02;
        buf[1] = 0x07;
        buf[2] = 0x16;
        buf[3] = 0x02;
        int result;

        // A one-byte reply is read only after the query frame was written; with no terminator the
        // read is bounded by the 200 ms timeout and the buffer size.
        if (write(buf, 0, buf.length, 100) == 0) {
            result = read(response, 0, response.length, 200, false, (byte) 0);
            if (result > 0) {
                LogUtils.i(TAG, ByteUtils.bytesToAscii(response));

                // The reply byte is returned as a signed int, so bytes above 0x7F come back
                // negative.
                return response[0];
            }
        }
        // Both a failed write and an empty reply return 0, so callers cannot tell them apart from
        // a device that answered 0.
        return 0;
    }

    /**
     * 切换显示模式
     * 02 08 07 Style
     */
    public boolean DSP_SetStyle(int Style) {
        int result;

        byte[] command = new byte[4];
        command[0] = 0x02;
        command[1] = 0x08;
        command[2] = 0x07;
        // For non-negative Style the hex round trip gives back the same number and the cast keeps
        // its low 8 bits, e.g. 300 becomes 0x2C; a negative Style yields eight hex digits that
        // parseInt cannot fit in an int, so it throws NumberFormatException.
        command[3] = (byte) Integer.parseInt(Integer.toHexString(Style), 16);

        result = write(command, 0, command.length, 100);
        return result == 0;
    }


    /**
     * 切换到播放模式
     * 02 08 00 Style
     */
    private boolean DSP_SwitchStyle(int Style) {
        int result;
        byte[] command = new byte[4];
        command[0] = 0x02;
        command[1] = 0x08;
        command[2] = 0x00;
        // Same one-byte encoding as DSP_SetStyle; only the sub-command byte 0x00 differs.
        command[3] = (byte) Integer.parseInt(Integer.toHexString(Style), 16);

        result = write(command, 0, command.length, 100);
        return result == 0;
    }

    /**
     * 显示图片
     * 02 08 06 Method X Y *Photo_Name
     *
     * @param pictureName 图片名称
     * @param x           图片显示起始坐标X
     * @param y           图片显示起始坐标Y
     * @param method      图片展示模式 0 或 1
     */
    public boolean DSP_ShowPicture(String pictureName,
                                   int x,
                                   int y,
                                   int method) {

        //保证展示的方式在0 -- 1之间
        if (method < 0) {
            // Any method below 0 is sent as 0 and any above 1 as 1, so the mode byte is always 0
            // or 1.
            method = 0;
        }
        if (method > 1) {
            method = 1;
        }

        byte[] nameAscii = new byte[0];
        byte[] bytex;
        byte[] bytey;
        byte[] bytes;
        int result;
        try {
            // If the ASCII encoding were unavailable, nameAscii stays the empty array and the
            // frame carries only the header and terminator.
            nameAscii = pictureName.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        bytex = ByteUtils.intToBytes2(x);
        bytey = ByteUtils.intToBytes2(y);

        // 8 header bytes plus one zero terminator; a 5-byte name such as "a.bmp" gives a 14-byte
        // frame with the name at 8..12 and 0x00 at 13.
        bytes = new byte[9 + nameAscii.length];
        bytes[0] = 0x02;
        bytes[1] = 0x08;
        bytes[2] = 0x06;//命令号
        bytes[3] = (byte) method;//显示方式
        bytes[4] = bytex[0];//显示起始坐标x
        bytes[5] = bytex[1];//
        bytes[6] = bytey[0];//显示起始坐标y
        bytes[7] = bytey[1];//
        System.arraycopy(nameAscii, 0, bytes, 8, nameAscii.length);//文件名称
        bytes[bytes.length - 1] = 0x00;
        result = write(bytes, 0, bytes.length, 100);
        return result == 0;
    }

    /**
     * 显示二维码
     * 02 08 06 20 QR_Code_Size X Y *Context
     */
    public boolean DSP_ShowQrCode(String content, int size, int x, int y) {
        byte[] bytes = null;
        byte[] bytex, bytey;
        int result;
        try {
            bytes = content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Size is clamped to 15..255 so it fits the single size byte; 10 asks for 15, 300 asks for
        // 255.
        if (size < 15) {
            size = 15;
        }
        if (size > 255) {
            size = 255;
        }
        bytex = ByteUtils.intToBytes2(x);
        bytey = ByteUtils.intToBytes2(y);

        // 9 header bytes plus one zero terminator after the UTF-8 content; content "AB" gives a
        // 12-byte frame.
        byte[] buf = new byte[10 + bytes.length];
        buf[0] = 0x02;
        buf[1] = 0x08;
        buf[2] = 0x06;
        buf[3] = 0x20;
        // Size is already within 15..255 here, so the round trip leaves it unchanged; 255 becomes
        // byte -1, which is 0xFF on the wire.
        buf[4] = (byte) Integer.parseInt(Integer.toHexString(size), 16);
        buf[5] = bytex[0];
        buf[6] = bytex[1];
        buf[7] = bytey[0];
        buf[8] = bytey[1];
        System.arraycopy(bytes, 0, buf, 9, bytes.length);
        buf[buf.length - 1] = 0x00;

        result = write(buf, 0, buf.length, 100);
        return result == 0;
    }

    /**
     * 显示固定文本
     * <p>
     * *Command protocol format：02 08 08 Height X Y R G B * Text
     *
     * @param text   文本
     * @param height 文字大小
     * @param x      起始坐标x
     * @param y      起始坐标y
     * @param color  颜色值
     */
    public boolean DSP_ShowFixedText(String text, int height, int x, int y, int color) {
        byte[] bytes = null;
        int result;
        byte[] bytesx, bytesy;
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        bytesx = ByteUtils.intToBytes2(x);
        bytesy = ByteUtils.intToBytes2(y);

        // Colour is read as 0xRRGGBB and any alpha byte is ignored; 0xFF336699 gives R=0x33,
        // G=0x66, B=0x99.
        int R = (color & 0xFF0000) >> 16;
        int G = (color & 0x00FF00) >> 8;
        int B = color & 0x0000FF;
        // 11 header bytes plus one zero terminator after the UTF-8 text.
        byte[] buf = new byte[12 + bytes.length];
        buf[0] = 0x02;
        buf[1] = 0x08;
        buf[2] = 0x08;
        // Height is sent as one byte, keeping only its low 8 bits; a negative height throws
        // NumberFormatException in parseInt.
        buf[3] = (byte) Integer.parseInt(Integer.toHexString(height), 16);
        buf[4] = bytesx[0];
        buf[5] = bytesx[1];
        buf[6] = bytesy[0];
        buf[7] = bytesy[1];
        buf[8] = (byte) R;
        buf[9] = (byte) G;
        buf[10] = (byte) B;
        System.arraycopy(bytes, 0, buf, 11, bytes.length);
        buf[buf.length - 1] = 0x00;
        result = write(buf, 0, buf.length, 100);
        return result == 0;
    }

    /**
     * 显示动态文本
     * 02 08 09 Text_ID Height X Y R G B *Text
     */
    public boolean DSP_ShowDynamicText(String text, int textId, int height, int x, int y, int color) {
        byte[] bytesText;
        byte[] bytesX;
        byte[] bytesY;
        int result;
        try {
            bytesText = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            bytesText = null;
            e.printStackTrace();
        }
        bytesX = ByteUtils.intToBytes2(x);
        bytesY = ByteUtils.intToBytes2(y);
        int R = (color & 0xFF0000) >> 16;
        int G = (color & 0x00FF00) >> 8;
        int B = color & 0x0000FF;
        // 12 header bytes, because the text id takes one extra byte compared with fixed text, plus
        // one zero terminator.
        byte[] buf = new byte[13 + bytesText.length];

        buf[0] = 0x02;
        buf[1] = 0x08;
        buf[2] = 0x09;
        // textId and height are each reduced to a single byte with the same hex round trip as the
        // other commands.
        buf[3] = (byte) Integer.parseInt(Integer.toHexString(textId), 16);
        buf[4] = (byte) Integer.parseInt(Integer.toHexString(height), 16);
        buf[5] = bytesX[0];
        buf[6] = bytesX[1];
        buf[7] = bytesY[0];
        buf[8] = bytesY[1];
        buf[9] = (byte) R;
        buf[10] = (byte) G;
        buf[11] = (byte) B;
        System.arraycopy(bytesText, 0, buf, 12, bytesText.length);
        buf[buf.length - 1] = 0x00;
        result = write(buf, 0, buf.length, 100);
        return result == 0;
    }

    /**
     * 删除文件
     * 02 07 05 04 FileName
     */
    private boolean DSP_DeletePicture(String fileName) {
        byte[] bytes;
        int result;
        bytes = ByteUtils.stringToBytes(fileName);
        // 4 header bytes plus one zero terminator after the file name bytes.
        byte[] buf = new byte[5 + bytes.length];
        buf[0] = 0x02;
        buf[1] = 0x07;
        buf[2] = 0x05;
        buf[3] = 0x04;
        System.arraycopy(bytes, 0, buf, 4, bytes.length);
        buf[buf.length - 1] = 0x00;
        result = write(buf, 0, buf.length, 100);
        return result == 0;
    }

    /**
     * Update picture
     * 请求：
     * 02 07 05 01 File_Name,FileSize,CRC<LF>
     * 应答以 "OK" 开头表示文件已打开，随后分包写入数据，最后读回设备计算的CRC进行校验
     *
     * @return 0 表示成功
     * -1 表示连接错误
     * -2 表示文件加载错误或写数据包失败
     * -3 表示CRC错误
     */
    public synchronized int DSP_UploadPicture(String FileName, String imgFilePath, int width, int height) {

        byte[] response = new byte[20];
        byte[] bytes;
        byte[] FileNameBytes;
        int readbytes;
        int writebytes = 0;
        int CRC;

        int result;
        int FileSize;


        LogUtils.i(TAG, serialPort + " **上传图片到客显 FileName:" + FileName + " FilePath:" + imgFilePath + " Width:" + width + " Height:" + height);
        // The image is decoded from the path, scaled to width by height, and the encoded bytes of
        // the scaled bitmap are what gets uploaded and checksummed.
        Bitmap orgBitmap = BitmapFactory.decodeFile(imgFilePath);
        Bitmap newBitmap = ImageUtils.scaleImageTo(orgBitmap, width, height);
        byte[] filebytes = ImageUtils.bitmapToByte(newBitmap);
        FileSize = filebytes.length;
        int progress = 0;
        // An empty encoding aborts with -2 before anything is sent to the device.
        if (FileSize == 0) {
            if (mUploadListener != null)
                mUploadListener.onUpload(progress, -2);
            LogUtils.e(TAG, "  上传文件 加载文件失败");
            return -2;
        }
        // The CRC covers the whole encoded image; it is sent as decimal text and later compared as
        // decimal text.
        CRC = CRC16X.crc_16_CCITT_False(filebytes, filebytes.length);
        LogUtils.i(TAG, serialPort + " 图片 OrgWidth:" + orgBitmap.getWidth() + " OrgHeight:" + orgBitmap.getHeight() + " NewWidth:" + newBitmap.getWidth() + " NewHeight:" + newBitmap.getHeight());
        LogUtils.i(TAG, serialPort + " 图片 FileSize:" + FileSize + " FileCRC:" + CRC);
        try {
            SystemClock.sleep(100);
            // The open request text is "name,size,crc" ending in LF, e.g. "logo.bmp,1024,4660\n".
            FileName = FileName + ",";
            FileName = FileName + String.valueOf(FileSize);
            FileName = FileName + ",";
            FileName = FileName + String.valueOf(CRC);
            FileName = FileName + '\n';

            try {
                FileNameBytes = FileName.getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                FileNameBytes = null;
            }

            LogUtils.i(TAG, serialPort + "  上传文件 打开文件");
            clearbuffer();

            //请求：
            byte[] command = new byte[4];
            command[0] = 0x02;
            command[1] = 0x07;
            command[2] = 0x05;
            command[3] = 0x01;
            command = ByteUtils.byteMerger(command, FileNameBytes);
            result = write(command, 0, command.length, 200);
            if (result != 0) {
                if (mUploadListener != null)
                    mUploadListener.onUpload(progress, -1);
                return -1;
            }

            // 应答：读到换行为止
            readbytes = read(response, 0, response.length, 200, true, (byte) 10);

            //判断是否超时或者数据错误
            if (readbytes < 0) {
                if (mUploadListener != null)
                    mUploadListener.onUpload(progress, -1);
                return -1;
            }


            //打开文件
            if (response[0] == 0x4f && response[1] == 0x4b) {
                LogUtils.i(TAG, serialPort + "  打开文件成功");
                if (mUploadListener != null)
                    mUploadListener.onUpload(progress, 0);
            } else {
                LogUtils.i(TAG, serialPort + "  打开文件失败");
                if (mUploadListener != null)
                    mUploadListener.onUpload(progress, -1);
                return -1;
            }

            //写数据包
            while (FileSize - writebytes > 0) {

                // Data goes out in 256-byte packets with a shorter last packet; a 600-byte file is
                // sent as 256, 256 and 88 bytes.
                bytes = new byte[256];

                if (FileSize - writebytes < 0x100) {//剩余的数据长度小于0x100
                    bytes = new byte[FileSize - writebytes];
                }
                System.arraycopy(filebytes, writebytes, bytes, 0, bytes.length);

                LogUtils.i(TAG, serialPort + " 写数据包：" + ByteUtils.bytesToHexString(bytes));

                //写数据包
                result = write(bytes, 0, bytes.length, 100);
                if (result != 0) {//写数据包失败
                    LogUtils.e(TAG, serialPort + " 写数据包失败（写错误）");
                    if (mUploadListener != null)
                        mUploadListener.onUpload(progress, -2);
                    return -2;
                }
                // writebytes always advances by a full 0x100, even after the short last packet, so
                // it can pass FileSize; this is why the check below uses >= and progress is capped
                // at 100.
                writebytes += 0x100;
                response = new byte[20];
                if (writebytes >= FileSize) {
                    //读CRC

                    SystemClock.sleep(500);
                    // After the last packet the device gets 500 ms before its CRC line is read,
                    // with a 500 ms timeout and LF as terminator.
                    readbytes = read(response, 0, response.length, 500, true, (byte) 10);

                    //判断是否超时或者数据错误
                    if (readbytes < 0) {
                        if (mUploadListener != null)
                            mUploadListener.onUpload(progress, -3);
                        return -3;
                    }
                    try {
                        //读CRC，去掉结尾的换行
                        byte[] byteCRC = ByteUtils.copy(response, 0, readbytes - 1);
                        String strCRC = ByteUtils.bytesToAscii(byteCRC);
                        if (!strCRC.equals(String.valueOf(CRC))) {
                            LogUtils.e(TAG, serialPort + " 上传失败 CRC错误: 上位机:" + CRC + " 下位机:" + strCRC);
                            if (mUploadListener != null)
                                mUploadListener.onUpload(progress, -3);
                            return -3;
                        }
                        LogUtils.i(TAG, serialPort + " 上传完成 读CRC: 上位机:" + CRC + " 下位机:" + strCRC);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, serialPort + " 上传失败，读CRC错误: " + e.toString());
                        if (mUploadListener != null)
                            mUploadListener.onUpload(progress, -3);
                        return -3;
                    }
                }

                // For a 600-byte file writebytes runs 256, 512, 768, giving progress 42, 85 and
                // 128, which is clamped to 100.
                progress = (int) (writebytes * 1.0 / FileSize * 100);
                if (progress > 100) progress = 100;
                if (mUploadListener != null) {
                    mUploadListener.onUpload(progress, 0);
                }

            }

        } finally {
            // Runs on every exit, including the early error returns, so each call ends with a 1
            // second pause.
            SystemClock.sleep(1000);
        }
        LogUtils.i(TAG, serialPort + "   上传完成");
        // Reached only after every packet was written and the CRC matched.
        clearbuffer();
        return 0;
    }


    /**
     * Replaces any earlier listener, since only one is kept; passing null turns notifications off.
     */
    public void setUploadListener(UploadListener listener) {
        mUploadListener = listener;
    }

    /**
     * Null until set; every notification in DSP_UploadPicture checks for null first, so uploads
     * work without a listener.
     */
    private UploadListener mUploadListener;

    /**
     * States sent by DSP_UploadPicture are 0 for open success and progress, -1 for write, reply or
     * open failure, -2 for empty image or packet write failure, and -3 for CRC read or mismatch;
     * progress is the last value computed before the event.
     */
    public interface UploadListener {

        /**
         * @param progress 上传进度
         * @param state    上传状态 0 表示成功 <0表示失败
         */
        void onUpload(int progress, int state);
    }

}
