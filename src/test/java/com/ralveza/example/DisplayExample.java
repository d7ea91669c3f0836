/*
 * Drives one display session from a Robolectric test: connect on the port named by the port
 * property at 9600 baud, initialise, show text, read the model, optionally upload and show a
 * picture, then disconnect, printing each call's result. For USB the chip is plugged in before
 * Ai500API is built and connect runs.
 */
package com.ralveza.example;

import com.ralveza.commands.Ai500API;
import com.ralveza.stubs.UsbSerialChipShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * How an app drives a display, run by Robolectric (not one of the tests):
 *   mvn -q test -Dtest=DisplayExample -Dport=/tmp/ttyDSP [-Dimage=PATH]
 *   mvn -q test -Dtest=DisplayExample -Dport=USB [-Dimage=PATH]
 * With USB it plugs the stand-in chip in first; its display keeps files in target/usb-display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialChipShadow.class)
public class DisplayExample {

    @Test
    public void run() {
        String port = System.getProperty("port", "/tmp/ttyDSP");
        String image = System.getProperty("image");
        // The word USB replaces a device path; plugIn gives vendor id 0x0483 a CDC data interface
        // rather than a vendor-specific one.
        if (port.equals("USB")) {
            File folder = new File("target/usb-display");
            folder.mkdirs();
            UsbSerialChipShadow.plugIn(0x0483, 0x5740, true, folder);
        }

        Ai500API api = new Ai500API(RuntimeEnvironment.getApplication());
        System.out.println("connect: " + api.connect(port, 9600, 0));
        System.out.println("DSP_Init: " + api.DSP_Init());
        System.out.println("DSP_Dispay: " + api.DSP_Dispay("Hello", "ASCII"));
        System.out.println("DSP_GetModel: " + api.DSP_GetModel());
        if (image != null) {
            System.out.println("DSP_UploadPicture: " + api.DSP_UploadPicture("logo.jpg", image, 240, 320));
            // Shows the file by the name logo.jpg that the upload just before gave it.
            System.out.println("DSP_ShowPicture: " + api.DSP_ShowPicture("logo.jpg", 0, 0, 0));
        }
        System.out.println("disconnect: " + api.disconnect());
    }
}
