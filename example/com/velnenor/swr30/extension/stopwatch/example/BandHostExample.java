/*
 * Drives a BandHost through a list of events read from the "events" system property and prints
 * what the extension sends back. run() opens the control with onAdded and onStart, then, for each
 * event, calls a tap or lifecycle method or lets time pass one second at a time. After every step,
 * print drains the host's messages, so the output follows the order in which the messages arrived.
 * Every saved image takes the next number from one counter, so the start image is 001.png and each
 * shown image gets the next number.
 */
package com.velnenor.swr30.extension.stopwatch.example;

import android.graphics.Bitmap;
import android.os.Message;
import android.os.SystemClock;

import com.velnenor.smartwear.swr30.Control;
import com.velnenor.swr30.extension.stopwatch.control.StopWatchControlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The band side's start: plays the band's host app with the events given in -Devents, e.g.
 * "tap 65 tap tap tap stop start remove". A tap is a tap, a number lets that many seconds pass,
 * stop, start and remove are the host's lifecycle calls. Prints one line a message and saves each
 * image under target/band/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BandHostExample {

    private static final String DEFAULT_EVENTS = "tap 5 tap tap";

    private final File mFolder = new File("target/band");

    private int mImages;

    @Test
    public void run() throws IOException {
        BandHost host = new BandHost("band-1");
        StopWatchControlManager control = host.getControl();
        System.out.println("start image: " + save(control.getStartImage()));
        control.onAdded();
        control.onStart();
        print(host);

        // Without the property, DEFAULT_EVENTS is used. Trimming and splitting on runs of
        // whitespace means extra spaces around or between events never produce an empty event.
        String events = System.getProperty("events", DEFAULT_EVENTS);
        for (String event : events.trim().split("\\s+")) {
            System.out.println("> " + event);
            if (event.equals("tap")) {
                // The tap carries the current uptime, which moves only when passSeconds advances
                // the clock.
                control.onTap(SystemClock.uptimeMillis());
            } else if (event.equals("stop")) {
                control.onStop();
            } else if (event.equals("start")) {
                control.onStart();
            } else if (event.equals("remove")) {
                control.onRemoved();
            } else {
                // Any word other than the four names must parse as an integer, or parseInt throws
                // NumberFormatException and the run fails. For example, "65" gives 65 one-second
                // steps, and each step's messages are printed before the next step.
                int seconds = Integer.parseInt(event);
                for (int i = 0; i < seconds; i++) {
                    host.passSeconds(1);
                    print(host);
                }
            }
            // Prints what the event itself produced, such as the image sent after a tap or a
            // lifecycle call.
            print(host);
        }
    }

    private void print(BandHost host) throws IOException {
        for (Message message : host.takeMessages()) {
            if (message.what == Control.MSG_SHOW_IMAGE) {
                // Only three message kinds are printed. An image arrives as a Bitmap in obj. A
                // vibration carries its on and off times in arg1 and arg2 and its repeat count in
                // obj. Any other kind is skipped.
                System.out.println("image " + save((Bitmap) message.obj));
            } else if (message.what == Control.MSG_VIBRATE) {
                System.out.println("vibrate " + message.arg1 + " ms on, " + message.arg2
                        + " ms off, " + message.obj + " repeat(s)");
            } else if (message.what == Control.MSG_AUTO_STOP_MODE) {
                System.out.println("auto-stop mode " + message.arg1);
            }
        }
    }

    private String save(Bitmap bitmap) throws IOException {
        // The counter is pre-incremented, so the first file is 001.png. Three digits keep the
        // names sorted up to 999 images.
        return save(bitmap, new File(mFolder, String.format("%03d.png", ++mImages)));
    }

    static String save(Bitmap bitmap, File file) throws IOException {
        // Creates the folder if it is missing. The stream is closed in finally even when compress
        // throws, and the returned path is the one printed.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }
}
