package com.ralveza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ralveza.commands.Ai500API;
import com.ralveza.commands.DeviceAPI;
import com.ralveza.stubs.DisplayStandIn;
import com.ralveza.stubs.UsbSerialChipShadow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command sets through an Ai500API connected over the stand-in USB chip to the stand-in display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialChipShadow.class)
public class CommandsTest {

    /**
     * Gives each test a fresh temporary folder for picture files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Ai500API api = new Ai500API(RuntimeEnvironment.getApplication());
    private DisplayStandIn display;

    @Before
    public void connect() {
        display = UsbSerialChipShadow.plugIn(0x0483, 0x5740, true, null);
        assertEquals(DeviceAPI.SUCCESS, api.connect("USB", 9600, 0));
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Truncates each int to a byte, so values such as 0xAA need no casts.
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** All that the display got since the last call. */
    private byte[] sent() {
        // Concatenating frames makes these checks blind to how commands were split into frames.
        byte[] all = join(display.frames.toArray(new byte[0][]));
        display.frames.clear();
        return all;
    }

    private String writeImage() throws Exception {
        // A 64 x 32 solid red bitmap saved as PNG gives a file that decodes.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void ledPoleDisplay() {
        assertTrue(api.LED_Init());
        assertTrue(api.LED_ClearScreen());
        assertTrue(api.LED_ClearLine());
        assertTrue(api.LED_SetCursorFlag(1));
        assertTrue(api.LED_MoveCursor(3));
        assertTrue(api.LED_SetStatusLight(0));
        assertTrue(api.LED_SetBaudRate(2));
        assertTrue(api.LED_Display("12.50", "ASCII"));
        // LED_SetBaudRate(2) sends the digit as the character '2', and LED_Display ends its text
        // with 0x0D.
        assertArrayEquals(bytes(0x1B, 0x40, 0x0C, 0x18, 0x1B, 0x5F, '1', 0x1B, 0x6C, '3', 0x1B, 0x73, '0',
                0x02, 0x42, '2', 0x1B, 0x51, 0x41, '1', '2', '.', '5', '0', 0x0D), sent());

        // An unknown charset makes the call fail before anything reaches the line, as the empty
        // drain confirms.
        assertFalse(api.LED_Display("12.50", "no-such-charset"));
        assertEquals(0, sent().length);
    }

    @Test
    public void vfdTextWithCodePages() {
        assertTrue(api.DSP_Dispay("Привет!", "cp866"));
        // Each character maps to one byte of the named code page; the exclamation mark stays
        // ASCII.
        assertArrayEquals(bytes(0x8F, 0xE0, 0xA8, 0xA2, 0xA5, 0xE2, '!'), sent());
        assertTrue(api.DSP_Dispay("Қазақ", "KZ-1048"));
        assertArrayEquals(bytes(0x8D, 0xE0, 0xE7, 0xE0, 0x9D), sent());
        assertTrue(api.DSP_Dispay("ｱｲｳカ", "katakana"));
        // Half-width katakana gives one byte each, while full-width カ gives the two bytes 0x83
        // 0x4A.
        assertArrayEquals(bytes(0xB1, 0xB2, 0xB3, 0x83, 0x4A), sent());
        assertFalse(api.DSP_Dispay("Hi", "no-such-charset"));
        assertEquals(0, sent().length);

        assertTrue(api.DSP_Dispay_At("Hi", "ASCII", 2, 5));
        assertTrue(api.DSP_Dispay_UpperLineScroll("Hi", "ASCII"));
        // DSP_Dispay_At puts its fourth argument before its third: (2, 5) goes out as 5, 2.
        assertArrayEquals(bytes(0x1F, 0x24, 5, 2, 'H', 'i', 0x1B, 0x51, 0x44, 'H', 'i', 0x0D), sent());

        assertTrue(api.DSP_SetWelMessage_1("Hi", "cp866"));
        byte[] text = "Hi                  ".getBytes(StandardCharsets.US_ASCII);
        // The welcome text is padded with spaces to a fixed width and ends with 0; cp866 leaves
        // the ASCII letters unchanged.
        assertArrayEquals(join(bytes(2, 7, 22, 6), text, bytes(0)), sent());
        assertTrue(api.DSP_SetWelMessage_2_Scroll(true));
        assertTrue(api.DSP_SetWelMessage_2_Scroll(false));
        assertArrayEquals(bytes(2, 7, 22, 9, 0x04, 2, 7, 22, 9, 0x06), sent());
    }

    @Test
    public void vfdCursorAndScreenControl() {
        assertTrue(api.DSP_MoveCursorLeft());
        assertTrue(api.DSP_MoveCursorRight());
        assertTrue(api.DSP_MoveCursorUp());
        assertTrue(api.DSP_MoveCursorDown());
        assertTrue(api.DSP_MoveCursorHome());
        assertTrue(api.DSP_MoveCursorEndLeft());
        assertTrue(api.DSP_MoveCursorEndRight());
        assertTrue(api.DSP_MoveCursorEnd());
        assertTrue(api.DSP_MoveCursor(1, 300));
        // DSP_MoveCursor writes its second argument as one byte before the first, so 300 becomes
        // 44 (300 - 256).
        assertArrayEquals(bytes(8, 9, 31, 10, 10, 11, 13, 31, 13, 31, 66, 31, 36, 44, 1), sent());

        assertTrue(api.DSP_Init());
        assertTrue(api.DSP_ClearScreen());
        assertTrue(api.DSP_ClearLine());
        assertTrue(api.DSP_SetBlink(30));
        assertTrue(api.DSP_SetBrightness(4));
        assertTrue(api.DSP_SetCommandSet(1));
        // DSP_SetCharset and DSP_ChangeCharset send different frames for the same 7, as do the
        // code-page pair for 17.
        assertTrue(api.DSP_SetCharset(7));
        assertTrue(api.DSP_ChangeCharset(7));
        assertTrue(api.DSP_SetCodepage(17));
        assertTrue(api.DSP_ChangeCodepage(17));
        assertTrue(api.DSP_SetBaudRate(3));
        assertTrue(api.DSP_Restart());
        assertTrue(api.DSP_Restore());
        assertArrayEquals(bytes(27, 64, 12, 24, 31, 69, 30, 31, 88, 4, 2, 67, '1', 2, 5, 7, 27, 82, 7,
                2, 6, 17, 27, 116, 17, 2, 66, '3', 2, 29, 0xAA, 0x55, 2, 7, 0x15, 39, 39), sent());
    }

    @Test
    public void vfdQueries() {
        // Preset answers: the model comes back as a string and the firmware as a 16-bit number.
        display.model = "DSP-220";
        display.vfdFirmware = 0x0203;
        assertEquals("DSP-220", api.DSP_GetModel());
        assertEquals(0x0203, api.DSP_GetFirmwareVersion_VFD());
        assertArrayEquals(bytes(2, 7, 22, 1, 2, 14), sent());
    }

    @Test
    public void lcdDrawing() {
        display.lcdFirmware = 5;
        assertEquals(5, api.DSP_GetFirmwareVersion_LCD());
        assertArrayEquals(bytes(2, 7, 22, 2), sent());

        // SetStyle keeps only the low byte, so 300 goes out as 0x2C.
        assertTrue(api.DSP_SetStyle(300));
        assertTrue(api.DSP_ShowPicture("logo", 0x0102, 0x0304, 5));
        // The last argument changes the byte after the command: 5 gives 1, -1 gives 0.
        assertTrue(api.DSP_ShowPicture("logo", 0, 0, -1));
        assertTrue(api.DSP_ShowQrCode("hi", 5, 1, 2));
        // A QR size of 300 is capped at 255 rather than cut to its low byte, unlike SetStyle.
        assertTrue(api.DSP_ShowQrCode("hi", 300, 1, 2));
        // The colour goes out as three bytes high first, 0xFF8000 as FF 80 00, after the size and
        // the two coordinates as 16-bit pairs.
        assertTrue(api.DSP_ShowFixedText("A", 24, 1, 2, 0xFF8000));
        assertTrue(api.DSP_ShowDynamicText("B", 3, 24, 1, 2, 0x0000FF));
        assertArrayEquals(bytes(2, 8, 7, 0x2C,
                2, 8, 6, 1, 1, 2, 3, 4, 'l', 'o', 'g', 'o', 0,
                2, 8, 6, 0, 0, 0, 0, 0, 'l', 'o', 'g', 'o', 0,
                2, 8, 6, 0x20, 15, 0, 1, 0, 2, 'h', 'i', 0,
                2, 8, 6, 0x20, 255, 0, 1, 0, 2, 'h', 'i', 0,
                2, 8, 8, 24, 0, 1, 0, 2, 0xFF, 0x80, 0, 'A', 0,
                2, 8, 9, 3, 24, 0, 1, 0, 2, 0, 0, 0xFF, 'B', 0), sent());
    }

    @Test
    public void uploadPictureChecksCrcAndReportsProgress() throws Exception {
        List<int[]> events = new ArrayList<>();
        // The listener gets (progress, state) pairs; the last one must be 100 with state 0.
        api.setUploadListener((progress, state) -> events.add(new int[]{progress, state}));
        assertEquals(0, api.DSP_UploadPicture("logo.jpg", writeImage(), 128, 64));
        assertArrayEquals(new int[]{100, 0}, events.get(events.size() - 1));
        byte[] file = display.files.get("logo.jpg");
        Bitmap stored = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The stored file is the picture rescaled to 128 x 64, not the 64 x 32 original.
        assertEquals(128, stored.getWidth());
        assertEquals(64, stored.getHeight());
    }

    @Test
    public void uploadFailsOnCrcMismatch() throws Exception {
        List<int[]> events = new ArrayList<>();
        api.setUploadListener((progress, state) -> {
            // A stray byte on the line once the file is open: the display's CRC no longer matches.
            if (events.isEmpty())
                api.write(new byte[]{0x55}, 0, 1, 100);
            events.add(new int[]{progress, state});
        });
        // The upload reports -3 both as its result and as the state of the last event.
        assertEquals(-3, api.DSP_UploadPicture("logo.jpg", writeImage(), 128, 64));
        assertEquals(-3, events.get(events.size() - 1)[1]);
    }

    @Test
    public void pictureThatDoesNotDecodeSendsNothing() throws Exception {
        List<int[]> events = new ArrayList<>();
        api.setUploadListener((progress, state) -> events.add(new int[]{progress, state}));
        String path = folder.newFile("not-a-picture.png").getPath();
        // A file that does not decode ends the upload with -2 at progress 0.
        assertEquals(-2, api.DSP_UploadPicture("logo.jpg", path, 128, 64));
        assertArrayEquals(new int[]{0, -2}, events.get(0));
        assertEquals(-1, api.DSP_DisplayBinaryPicture(path, 128, 64, 0, 0));
        assertEquals(0, sent().length);
    }

    @Test
    public void ai500Files() throws Exception {
        display.files.put("logo.jpg", bytes(1));
        assertTrue(api.DSP_DeleteFile("logo.jpg"));
        // The name goes out in ASCII between a fixed header and a fixed tail.
        assertArrayEquals(join(bytes(2, 7, 5, 3), "logo.jpg".getBytes(StandardCharsets.US_ASCII),
                bytes(0x0A, 0xAA, 0xAA, 0x55, 0x55)), sent());
        assertFalse(display.files.containsKey("logo.jpg"));
        assertFalse(api.DSP_DeleteFile("logo.jpg"));

        display.files.put("a.jpg", bytes(1));
        display.files.put("b.jpg", bytes(2));
        // Drains the frames of the earlier calls so the format frame is checked alone.
        sent();
        assertTrue(api.DSP_FormatUserData());
        assertTrue(display.files.isEmpty());
        assertArrayEquals(bytes(2, 7, 5, 4, 0, 0, 0, 0, 0xAA, 0xAA, 0x55, 0x55), sent());

        assertTrue(api.DSP_ShowDynamicPicture("anim", 2, 0x0102, 0x0304));
        // The second argument goes out as one byte, the coordinates as two pairs high byte first.
        assertArrayEquals(bytes(2, 8, 0x0A, 2, 1, 2, 3, 4, 'a', 'n', 'i', 'm', 0), sent());
    }

    @Test
    public void ai500DirectPicture() throws Exception {
        assertEquals(0, api.DSP_DisplayBinaryPicture(writeImage(), 64, 32, 0x0102, 0x0304));
        byte[] picture = display.screenPicture;
        Bitmap shown = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(64, shown.getWidth());
        int crc = DisplayStandIn.crc16(picture);
        byte[] header = Arrays.copyOf(sent(), 13);
        assertArrayEquals(bytes(2, 8, 0x0B, 1, 2, 3, 4, picture.length >> 24, picture.length >> 16,
                picture.length >> 8, picture.length, crc >> 8, crc), header);
    }
}
