/*
 * Starts socat with a raw pseudo-terminal linked at /tmp/name, its far end either cat, echoing
 * every byte back, or a second pty at path.far served by a DisplayStandIn that a daemon thread
 * feeds with each chunk read. The constructor waits up to 100 x 50 ms for the links; close stops
 * socat.
 */
package com.ralveza;

import com.ralveza.stubs.DisplayStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A socat pseudo-terminal at path for the device-file tests: TX wired to RX (loopback), or a
 * DisplayStandIn in this process on the far end.
 */
final class SerialLine implements AutoCloseable {
    final String path;
    final DisplayStandIn display;
    private final Process socat;

    SerialLine(String name, boolean loopback) throws Exception {
        path = "/tmp/" + name;
        String far = loopback ? "EXEC:cat" : "pty,raw,echo=0,link=" + path + ".far";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, far).inheritIO().start();
        // Without this wait a test could open the path before socat has created the link.
        for (int i = 0; i < 100 && !(new File(path).exists() && (loopback || new File(path + ".far").exists())); i++) {
            Thread.sleep(50);
        }
        if (loopback) {
            display = null;
            return;
        }
        FileInputStream in = new FileInputStream(path + ".far");
        display = new DisplayStandIn(null, new FileOutputStream(path + ".far"), System.err);
        Thread reader = new Thread(() -> {
            byte[] chunk = new byte[4096];
            int n;
            try {
                while ((n = in.read(chunk)) > 0) {
                    display.receive(chunk, 0, n);
                }
            } catch (IOException e) {
                // the line is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}
