/*
 * Stand-in for the customer display (VFD, LCD, LED pole, Ai500), a device this machine lacks.
 * Plain Java, no Android. Behind a pseudo-terminal it reads the library's frames on stdin, answers
 * on stdout and logs on stderr:
 *   socat pty,raw,echo=0,link=/tmp/ttyDSP EXEC:'java stubs/com/ralveza/stubs/DisplayStandIn.java /tmp/dsp'
 * In-process, UsbSerialChipShadow hands it what goes out over USB. Its settings are the system
 * properties model, vfd.firmware and lcd.firmware. Uploaded files and the direct picture are kept
 * in memory and written into the folder named on the command line.
 */
package com.ralveza.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DisplayStandIn {

    public String model = System.getProperty("model", "Ai500");
    public int vfdFirmware = Integer.getInteger("vfd.firmware", 0x0102);
    public int lcdFirmware = Integer.getInteger("lcd.firmware", 3);

    /** Every frame received, in order; an upload's or a picture's data bytes are one frame. */
    public final List<byte[]> frames = new ArrayList<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public byte[] screenPicture;

    private final File folder;
    private final OutputStream replies;
    private final PrintStream log;

    private byte[] buffer = new byte[0];
    private int dataExpected;      // data bytes still to come after an upload or picture header
    private String uploadName;     // null while the data is the direct picture

    public DisplayStandIn(File folder, OutputStream replies, PrintStream log) {
        this.folder = folder;
        this.replies = replies;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "display-files");
        folder.mkdirs();
        DisplayStandIn display = new DisplayStandIn(folder, System.out, System.err);
        display.log.println("display stand-in: model " + display.model + ", files in " + folder.getAbsolutePath());
        byte[] chunk = new byte[4096];
        int n;
        while ((n = System.in.read(chunk)) > 0) {
            display.receive(chunk, 0, n);
        }
    }

    /** Takes bytes as they come, split or joined, and handles each whole frame. */
    public synchronized void receive(byte[] data, int offset, int length) throws IOException {
        int old = buffer.length;
        buffer = Arrays.copyOf(buffer, old + length);
        System.arraycopy(data, offset, buffer, old, length);
        int n;
        while (buffer.length > 0 && (n = frameLength()) > 0) {
            byte[] frame = Arrays.copyOf(buffer, n);
            buffer = Arrays.copyOfRange(buffer, n, buffer.length);
            frames.add(frame);
            handle(frame);
        }
    }

    private int at(int i) {
        return (i < buffer.length) ? (buffer[i] & 0xFF) : -1;
    }

    private int fixed(int n) {
        return (buffer.length >= n) ? n : 0;
    }

    /** The length up to and with the first `end` at or after from, 0 while it hasn't come. */
    private int until(int from, int end) {
        for (int i = from; i < buffer.length; i++) {
            if ((buffer[i] & 0xFF) == end)
                return i + 1;
        }
        return 0;
    }

    private int frameLength() {
        if (dataExpected > 0)
            return fixed(dataExpected);
        int b0 = at(0);
        if (b0 == 0x02)
            return commandLength();
        if (b0 == 0x1B) {
            switch (at(1)) {
                case -1: return 0;
                case 0x51: return until(3, 0x0D);
                case 0x53: return fixed(260);
                case 0x5F: case 0x6C: case 0x73: case 0x52: case 0x74: return fixed(3);
                default: return 2;
            }
        }
        if (b0 == 0x1F) {
            switch (at(1)) {
                case -1: return 0;
                case 0x24: return fixed(4);
                case 0x45: case 0x58: return fixed(3);
                default: return 2;
            }
        }
        if (b0 < 0x20)
            return 1;
        // Text: up to the next control byte.
        int i = 0;
        while (i < buffer.length && at(i) >= 0x20) i++;
        return i;
    }

    private int commandLength() {
        int b1 = at(1), b2 = at(2), b3 = at(3);
        switch (b1) {
            case -1: return 0;
            case 0x0E: return 2;
            case 0x05: case 0x06: case 0x42: case 0x43: return fixed(3);
            case 0x1D: return fixed(4);
            case 0x07:
                if (b2 == 0x15) return fixed(5);
                if (b2 == 0x16 && (b3 == 0x06 || b3 == 0x07)) return until(4, 0x00);
                if (b2 == 0x16 && b3 == 0x09) return fixed(5);
                if (b2 == 0x16 && b3 != -1) return 4;
                if (b2 == 0x05 && b3 == 0x01) return until(4, '\n');
                if (b2 == 0x05 && b3 == 0x03) {
                    int n = until(4, 0x0A);
                    return (n > 0) ? fixed(n + 4) : 0;
                }
                if (b2 == 0x05 && b3 == 0x04) return fixed(12);
                return (b3 == -1) ? 0 : buffer.length;
            case 0x08:
                switch (b2) {
                    case -1: return 0;
                    case 0x00: case 0x07: return fixed(4);
                    case 0x06: return (b3 == -1) ? 0 : until((b3 == 0x20) ? 9 : 8, 0x00);
                    case 0x08: return until(11, 0x00);
                    case 0x09: return until(12, 0x00);
                    case 0x0A: return until(8, 0x00);
                    case 0x0B: return fixed(13);
                    default: return buffer.length;
                }
            default: return buffer.length;
        }
    }

    private void handle(byte[] frame) throws IOException {
        if (dataExpected > 0) {
            dataExpected = 0;
            log.println("data: " + frame.length + " bytes");
            if (uploadName == null) {
                screenPicture = frame;
                save("screen.jpg", frame);
            } else {
                files.put(uploadName, frame);
                save(uploadName, frame);
                reply((crc16(frame) + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            return;
        }
        log.println("frame: " + hex(frame) + " | " + printable(frame));
        int b0 = frame[0] & 0xFF;
        int b1 = (frame.length > 1) ? frame[1] & 0xFF : -1;
        int b2 = (frame.length > 2) ? frame[2] & 0xFF : -1;
        int b3 = (frame.length > 3) ? frame[3] & 0xFF : -1;
        if (b0 != 0x02) {
            return;
        } else if (b1 == 0x0E) {
            // The version added to the command's own two bytes, low byte first.
            int value = ((b1 << 8) | b0) + vfdFirmware;
            reply(new byte[]{(byte) value, (byte) (value >> 8)});
        } else if (b1 == 0x07 && b2 == 0x16 && b3 == 0x01) {
            byte[] text = model.getBytes(StandardCharsets.US_ASCII);
            reply(Arrays.copyOf(text, text.length + 1));
        } else if (b1 == 0x07 && b2 == 0x16 && b3 == 0x02) {
            reply(new byte[]{(byte) lcdFirmware});
        } else if (b1 == 0x07 && b2 == 0x05 && b3 == 0x01) {
            String[] header = new String(frame, 4, frame.length - 5, StandardCharsets.US_ASCII).split(",");
            uploadName = header[0];
            dataExpected = Integer.parseInt(header[1]);
            reply("OK\n".getBytes(StandardCharsets.US_ASCII));
        } else if (b1 == 0x07 && b2 == 0x05 && b3 == 0x03) {
            String name = new String(frame, 4, frame.length - 9, StandardCharsets.US_ASCII);
            boolean held = files.remove(name) != null;
            if (held && folder != null)
                new File(folder, name).delete();
            reply((held ? "OK\n" : "NG\n").getBytes(StandardCharsets.US_ASCII));
        } else if (b1 == 0x07 && b2 == 0x05 && b3 == 0x04) {
            for (String name : files.keySet()) {
                if (folder != null)
                    new File(folder, name).delete();
            }
            files.clear();
            reply("OK\n".getBytes(StandardCharsets.US_ASCII));
        } else if (b1 == 0x08 && b2 == 0x0B) {
            uploadName = null;
            dataExpected = ((frame[7] & 0xFF) << 24) | ((frame[8] & 0xFF) << 16) | ((frame[9] & 0xFF) << 8) | (frame[10] & 0xFF);
        }
    }

    private void reply(byte[] answer) throws IOException {
        log.println("reply: " + hex(answer) + " | " + printable(answer));
        replies.write(answer);
        replies.flush();
    }

    private void save(String name, byte[] data) throws IOException {
        if (folder != null)
            Files.write(new File(folder, name).toPath(), data);
    }

    /** CRC-16/CCITT-FALSE. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    private static String printable(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append((b >= 0x20 && b < 0x7F) ? (char) b : '.');
        }
        return sb.toString();
    }
}
