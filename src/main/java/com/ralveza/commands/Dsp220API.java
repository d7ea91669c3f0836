/*
 * Builds byte commands for a customer display and sends each one through the write method
 * inherited from LedAPI, treating a return of 0 as success. Text methods first turn a Java string
 * into bytes by one of four paths chosen by the charset name: the cp866 or kz-1048 lookup tables
 * in CharsetMap, cp932 for "katakana", or the named Java charset. They then wrap those bytes in
 * fixed prefix and suffix bytes. Setting methods send a short fixed prefix plus one parameter
 * byte. The upload routine chains several of these calls, and two query methods follow a write
 * with a read of the reply.
 */
package com.ralveza.commands;

import android.content.Context;

import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.CharsetMap;
import com.ralveza.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Dsp220API extends LedAPI {

    /**
     * Log tag used by the two query methods when they log raw replies.
     */
    private static final String TAG = "Dsp220API";

    /**
     * Hands the Context to LedAPI; this class declares no instance state of its own.
     */
    public Dsp220API(Context mContext) {
        super(mContext);
    }

    /**
     * Sends the encoded text bytes alone, with no prefix or terminator. Returns false when Java
     * does not know the charset name (UnsupportedEncodingException is an IOException) or when
     * write returns non-zero. A null text or charset throws NullPointerException out of the
     * method.
     */
    public boolean DSP_Dispay(String text, String charset) {
        byte[] bytes = null;

        try {
            // Table path: the output has exactly one byte per char. A char found in the map takes
            // its mapped byte. Any other char takes the first byte of its encoding in the platform
            // default charset, so a char that encodes to several bytes keeps only the first; for
            // example, 'A' stays 65.
            if (charset.equalsIgnoreCase("cp866")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.cp866Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("kz-1048")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.kz1048Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.kz1048Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("katakana")) {
                bytes = text.getBytes("cp932");
            } else {
                bytes = text.getBytes(charset);
            }
            // Every write in this class passes offset 0, the full array length and 100.
            if (write(bytes,0,bytes.length,100) == 0) return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Encodes the text as DSP_Dispay does, then puts four bytes in front: 31, 36, the column byte
     * and the row byte. That is the same layout DSP_MoveCursor sends, so positioning and text go
     * out in a single write.
     */
    public boolean DSP_Dispay_At(String text, String charset, int row, int column) {
        byte[] bytes = null;

        try {
            if (charset.equalsIgnoreCase("cp866")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.cp866Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("kz-1048")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.kz1048Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.kz1048Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("katakana")) {
                bytes = text.getBytes("cp932");
            } else {
                bytes = text.getBytes(charset);
            }

            byte[] cmdbytes = new byte[4 + bytes.length];
            cmdbytes[0] = 31;
            cmdbytes[1] = 36;
            // The hex round trip leaves a non-negative int unchanged, so the byte is just column
            // cut to 8 bits: 5 gives 5 and 300 (0x12C) gives 44. A negative value becomes an
            // eight-digit hex string that overflows parseInt and throws NumberFormatException,
            // which the IOException catch does not handle.
            cmdbytes[2] = (byte) Integer.parseInt(Integer.toHexString(column), 16);
            cmdbytes[3] = (byte) Integer.parseInt(Integer.toHexString(row), 16);
            for (int p = 0; p < bytes.length; p++) {
                cmdbytes[4 + p] = bytes[p];
            }

            if (write(cmdbytes,0,cmdbytes.length,100) == 0) return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Frames the text as 27, 81, 68, text, 13. The array is sized 4 + length to hold three prefix
     * bytes plus the trailing 13, so 10 text bytes make a 14-byte command.
     */
    public boolean DSP_Dispay_UpperLineScroll(String text, String charset) {
        byte[] bytes = null;

        try {
            if (charset.equalsIgnoreCase("cp866")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.cp866Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("kz-1048")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.kz1048Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.kz1048Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("katakana")) {
                bytes = text.getBytes("cp932");
            } else {
                bytes = text.getBytes(charset);
            }

            byte[] cmdbytes = new byte[4 + bytes.length];
            cmdbytes[0] = 27;
            cmdbytes[1] = 81;
            cmdbytes[2] = 68;
            for (int p = 0; p < bytes.length; p++) {
                cmdbytes[3 + p] = bytes[p];
            }
            cmdbytes[3 + bytes.length] = 13;
            if (write(cmdbytes,0,cmdbytes.length,100) == 0) return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Each cursor method from here through DSP_MoveCursorEnd sends one or two fixed bytes, and the
     * two-byte ones all begin with 31.
     */
    public boolean DSP_MoveCursorLeft() {
        byte[] bytes = new byte[1];
        bytes[0] = 8;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_MoveCursorRight() {
        byte[] bytes = new byte[1];
        bytes[0] = 9;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Its second byte equals the single byte of DSP_MoveCursorDown; only the leading 31 tells them
     * apart.
     */
    public boolean DSP_MoveCursorUp() {
        byte[] bytes = new byte[2];
        bytes[0] = 31;
        bytes[1] = 10;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_MoveCursorDown() {
        byte[] bytes = new byte[1];
        bytes[0] = 10;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_MoveCursorHome() {
        byte[] bytes = new byte[1];
        bytes[0] = 11;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_MoveCursorEndLeft(){
        byte[] bytes = new byte[1];
        bytes[0] = 13;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Differs from DSP_MoveCursorEndLeft only by the leading 31.
     */
    public boolean DSP_MoveCursorEndRight(){
        byte[] bytes = new byte[2];
        bytes[0] = 31;
        bytes[1] = 13;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_MoveCursorEnd(){
        byte[] bytes = new byte[2];
        bytes[0] = 31;
        bytes[1] = 66;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Sends 31, 36, column, row, so column goes first even though the parameter list names row
     * first. There is no try block here, so a negative argument throws NumberFormatException from
     * the hex round trip straight to the caller.
     */
    public boolean DSP_MoveCursor(int row, int column) {
        int r = Integer.parseInt(Integer.toHexString(row), 16);
        int c = Integer.parseInt(Integer.toHexString(column), 16);

        byte[] bytes = new byte[4];
        bytes[0] = 31;
        bytes[1] = 36;
        bytes[2] = (byte) c;
        bytes[3] = (byte) r;

        if (write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * DSP_UploadChars also sends this at the end, after its blink sequence.
     */
    public boolean DSP_Init() {
        byte[] bytes = new byte[2];
        bytes[0] = 27;
        bytes[1] = 64;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_ClearScreen() {
        byte[] bytes = new byte[1];
        bytes[0] = 12;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * DSP_UploadChars calls this before an area-0 upload; area 1 clears the whole screen instead.
     */
    public boolean DSP_ClearLine() {
        byte[] bytes = new byte[1];
        bytes[0] = 24;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Frame: 2, 7, 22, 6, text, 0. With a one-byte-per-char encoding, "Hi" is padded to 20 chars,
     * so the command is 25 bytes.
     */
    public boolean DSP_SetWelMessage_1(String text, String charset) {
        byte[] bytes = null;

        // Left-justifies with trailing spaces to at least 20 chars; longer text is sent whole, not
        // cut.
        text = String.format("%1$-20s", text);

        try {
            if (charset.equalsIgnoreCase("cp866")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.cp866Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("kz-1048")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.kz1048Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.kz1048Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("katakana")) {
                bytes = text.getBytes("cp932");
            } else {
                bytes = text.getBytes(charset);
            }

            // Size is 5 + length: four header bytes, the text, then a closing 0.
            byte[] cmdbytes = new byte[5 + bytes.length];
            cmdbytes[0] = 2;
            cmdbytes[1] = 7;
            cmdbytes[2] = 22;
            cmdbytes[3] = 6;
            for (int p = 0; p < bytes.length; p++) {
                cmdbytes[4 + p] = bytes[p];
            }
            cmdbytes[4 + bytes.length] = 0;
            if(write(cmdbytes,0,cmdbytes.length,100) == 0) return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Same as DSP_SetWelMessage_1 except that it pads to 60 chars and sends 7 as the fourth byte.
     * "Hi" therefore yields a 65-byte command under a one-byte-per-char encoding.
     */
    public boolean DSP_SetWelMessage_2(String text, String charset) {
        byte[] bytes = null;

        text = String.format("%1$-60s", text);

        try {
            if (charset.equalsIgnoreCase("cp866")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.cp866Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("kz-1048")) {
                bytes = new byte[text.length()];
                for (int p = 0; p < text.length(); p++) {
                    char ch = text.charAt(p);
                    if (CharsetMap.kz1048Map.containsKey(String.valueOf(ch))) {
                        bytes[p] = CharsetMap.kz1048Map.get(String.valueOf(ch));
                    } else {
                        bytes[p] = String.valueOf(ch).getBytes()[0];
                    }
                }
            } else if (charset.equalsIgnoreCase("katakana")) {
                bytes = text.getBytes("cp932");
            } else {
                bytes = text.getBytes(charset);
            }

            byte[] cmdbytes = new byte[5 + bytes.length];
            cmdbytes[0] = 2;
            cmdbytes[1] = 7;
            cmdbytes[2] = 22;
            cmdbytes[3] = 7;
            for (int p = 0; p < bytes.length; p++) {
                cmdbytes[4 + p] = bytes[p];
            }
            cmdbytes[4 + bytes.length] = 0;
            if(write(cmdbytes,0,cmdbytes.length,100) == 0) return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * The fifth byte is 0x04 when scroll is true and 0x04 | 0x02 = 0x06 when it is false. The 2,
     * 7, 22 header is shared with the welcome-message and model-query commands.
     */
    public boolean DSP_SetWelMessage_2_Scroll(boolean scroll) {
        int mode = 0;
        if (scroll) {
            mode = 0x00;
        } else {
            mode = 0x02;
        }

        byte[] bytes = new byte[5];
        bytes[0] = 2;
        bytes[1] = 7;
        bytes[2] = 22;
        bytes[3] = 9;
        bytes[4] = (byte) (0x04 | mode);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Adds 48 before sending, so commandSet 0 sends 48 and 1 sends 49. The hex round trip keeps
     * the sum but cuts it to 8 bits, and a sum below zero throws NumberFormatException.
     */
    public boolean DSP_SetCommandSet(int commandSet) {
        int cs = commandSet + 48;
        byte[] bytes = new byte[3];
        bytes[0] = 2;
        bytes[1] = 67;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(cs), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * DSP_SetCharset and DSP_SetCodepage begin with 2, while DSP_ChangeCharset and
     * DSP_ChangeCodepage begin with 27. Each sends the low 8 bits of its argument and throws
     * NumberFormatException for a negative one.
     */
    public boolean DSP_SetCharset(int charsetCode) {
        byte[] bytes = new byte[3];
        bytes[0] = 2;
        bytes[1] = 5;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(charsetCode), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * DSP_UploadChars sends these same bytes (27, 82, 1) inline before its blocks.
     */
    public boolean DSP_ChangeCharset(int charsetCode) {
        byte[] bytes = new byte[3];
        bytes[0] = 27;
        bytes[1] = 82;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(charsetCode), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_SetCodepage(int codepage) {
        byte[] bytes = new byte[3];
        bytes[0] = 2;
        bytes[1] = 6;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(codepage), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    public boolean DSP_ChangeCodepage(int codepage) {
        byte[] bytes = new byte[3];
        bytes[0] = 27;
        bytes[1] = 116;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(codepage), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * DSP_UploadChars calls this with 30 and then with 0 around its closing delay. Negative values
     * throw NumberFormatException.
     */
    public boolean DSP_SetBlink(int blink) {
        byte[] bytes = new byte[3];
        bytes[0] = 31;
        bytes[1] = 69;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(blink), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * 0xAA needs the cast because it is above 127, outside the byte range, while 0x55 fits
     * directly.
     */
    public boolean DSP_Restart() {
        byte[] bytes = new byte[4];
        bytes[0] = 2;
        bytes[1] = 29;
        bytes[2] = (byte) 0xAA;
        bytes[3] = 0x55;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Uses the same 2, 7 header as the welcome-message commands, but its third byte is 0x15 (21)
     * where they use 22.
     */
    public boolean DSP_Restore() {
        byte[] bytes = new byte[5];
        bytes[0] = 2;
        bytes[1] = 7;
        bytes[2] = 0x15;
        bytes[3] = 39;
        bytes[4] = 39;
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Uploads a character table file to area 0 or 1, and any other dwArea, or a file too short for
     * its area, returns false without sending. A null path is caught by the surrounding catch and
     * returns false before any output.
     */
    private boolean DSP_UploadChars(String path, int dwArea) {
        File file = null;

        try {
            file = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Rejects a missing path, a directory or an unreadable file before anything is sent.
        if (!file.exists() || !file.isFile() || !file.canRead()) return false;

        byte[] fileBytes = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = 0;
            // read returns -1 at end of file, which ends the loop. The whole file is held in
            // memory before any block goes out.
            while ((count = fis.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            fileBytes = baos.toByteArray();

            fis.close();
            baos.flush();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ret starts true and is ANDed with each block write's outcome. Preamble, display and
        // blink writes never affect it.
        boolean ret = true;

        if (dwArea == 0 || dwArea == 1) {
            // Area 1 needs eight 256-byte blocks, so 2048 bytes.
            if (fileBytes.length < (dwArea == 0 ? 1536 : 2048)) return false;

            // The preamble and the charset switch go out first, and their write results are
            // ignored, so the upload continues even if these writes return non-zero.
            byte[] preamble = new byte[5];
            preamble[0] = 0x02;
            preamble[1] = 0x05;
            preamble[2] = 0x52;
            preamble[3] = 0x31;
            preamble[4] = 0x03;
            write(preamble,0,preamble.length,100);

            // Same bytes that DSP_ChangeCharset(1) sends.
            byte[] changeCharset = new byte[3];
            changeCharset[0] = 0x1B;
            changeCharset[1] = 0x52;
            changeCharset[2] = 0x01;
            write(changeCharset,0,changeCharset.length,100);

            // Block frame: 27, 83, an area byte (2 for area 0, 3 for area 1), a block number
            // starting at 1, then 256 data bytes, 260 in all. The array is reused, and every data
            // byte is overwritten for each block.
            byte[] coding = new byte[4 + 256];
            coding[0] = 0x1B;
            coding[1] = 0x53;
            if (dwArea == 0) {
                DSP_ClearLine();
                // The "ASCII" name takes the plain String.getBytes path in DSP_Dispay.
                DSP_Dispay("Downloading", "ASCII");
                coding[2] = 0x02;

                // Area 0 takes six 256-byte blocks, numbered from 1, so the file must hold at least
                // 1536 bytes; any extra bytes are ignored.
                for (int i = 0; i < 6; i++) {
                    coding[3] = (byte) (1 + i);
                    for (int k = 0; k < 256; k++)
                        coding[4 + k] = fileBytes[256 * i + k];

                    // ret stays false once any block's write fails.
                    ret = write(coding,0,coding.length,100) == 0 && ret;

                    // busy-wait delay between blocks
                    for (int k = 0; k < 400000000; k++) ;
                }

                // Closing sequence: message, blink 30, a counted delay, blink 0, then DSP_Init.
                // None of these results feed ret.
                DSP_ClearScreen();
                DSP_Dispay("Download Complete!", "ASCII");
                DSP_SetBlink(30);

                // The delay is an empty counted loop, so its length depends on how fast the loop
                // runs, not on a clock.
                for (int i = 0; i < 300000000; i++) ;

                DSP_SetBlink(0);
                DSP_Init();

                if (ret) return true;
            } else {
                // Unlike area 0, which clears only the line, area 1 clears the whole screen before
                // the progress text.
                DSP_ClearScreen();
                DSP_Dispay("Downloading", "ASCII");

                coding[2] = 0x03;

                // Eight blocks numbered 1 to 8 read file offsets 0 to 2047, and bytes past 2048
                // are never sent. For example, i = 3 copies fileBytes[768..1023] as block 4.
                for (int i = 0; i < 8; i++) {
                    coding[3] = (byte) (i + 1);
                    for (int k = 0; k < 256; k++)
                        coding[4 + k] = fileBytes[i * 256 + k];

                    ret = write(coding,0,coding.length, 100) == 0 && ret;

                    // busy-wait delay between blocks
                    for (int k = 0; k < 400000000; k++) ;
                }

                // Same closing sequence as area 0.
                DSP_ClearScreen();
                DSP_Dispay("Download Complete!", "ASCII");
                DSP_SetBlink(30);

                for (int i = 0; i < 300000000; i++) ;

                DSP_SetBlink(0);
                DSP_Init();
                if (ret) return true;
            }
        }

        return false;
    }

    /**
     * Prefix 31, 88 plus the low 8 bits of brightness; a negative value throws
     * NumberFormatException.
     */
    public boolean DSP_SetBrightness(int brightness) {
        byte[] bytes = new byte[3];
        bytes[0] = 31;
        bytes[1] = 88;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(brightness), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Offsets by 48 like DSP_SetCommandSet, behind the prefix 2, 66, so baudRate 3 sends 51. An
     * argument of 9600 would send 176, the low 8 bits of 9648.
     */
    public boolean DSP_SetBaudRate(int baudRate) {
        int cs = baudRate + 48;
        byte[] bytes = new byte[3];
        bytes[0] = 2;
        bytes[1] = 66;
        bytes[2] = (byte) Integer.parseInt(Integer.toHexString(cs), 16);
        if(write(bytes,0,bytes.length,100) == 0) return true;
        return false;
    }

    /**
     * Sends 2, 7, 22, 1, then reads up to 20 reply bytes with timeout argument 200 and extra
     * arguments true and 0x00. Returns an empty string both when the write returns non-zero and
     * when the read yields no bytes, so those two cases look the same to a caller.
     */
    public String DSP_GetModel() {
        byte[] bytes = new byte[4];
        byte[] buffer = new byte[20];
        bytes[0] = 2;
        bytes[1] = 7;
        bytes[2] = 22;
        bytes[3] = 1;
        if(write(bytes,0,bytes.length,100) == 0)
        {
            int len = 0;
            if((len=read(buffer,0,buffer.length,200,true,(byte)0x00)) > 0) {
                // The copy uses len - 1 rather than len, and the result is decoded as ASCII for
                // both the log and the return value.
                byte[] model = ByteUtils.copy(buffer,0,len-1);
                LogUtils.i(TAG,ByteUtils.bytesToHexString(model));
                LogUtils.i(TAG,ByteUtils.bytesToAscii(model));
                return ByteUtils.bytesToAscii(model);
            }
        }

        return "";
    }

    /**
     * Sends 2, 14 and reads into a two-byte buffer. The result is ByteUtils.bytesToInt over the
     * reply bytes [1], [0] minus the same function over the command bytes 14 and 2. Returns 0 when
     * the write returns non-zero or nothing is read.
     */
    public int DSP_GetFirmwareVersion_VFD() {
        byte[] bytes = new byte[2];
        byte[] buffer = new byte[2];
        bytes[0] = 2;
        bytes[1] = 14;
        if(write(bytes,0,bytes.length,100) == 0)
        {
            int len = 0;
            // A one-byte reply still counts as len > 0 and leaves buffer[1] at its initial 0.
            if ((len = read(buffer,0,buffer.length,200,false,(byte)0x00)) > 0)
            {
                LogUtils.i(TAG,ByteUtils.bytesToHexString(buffer));
                return ByteUtils.bytesToInt(buffer[1],buffer[0]) - ByteUtils.bytesToInt(bytes[1],bytes[0]);
            }
        }

        return 0;
    }
}
