/*
 * Each test writes a panel and an ini with panel(), which also sets the JVM-wide openshort.node
 * property that RawDataTest reads, then starts the screen on intent(dir) through start(). settle()
 * alternates running the main looper with joining every live thread whose class is nested in
 * RawDataTest, because work posted from those threads can start more. It stops once no such thread
 * is left. broadcastResults reads every broadcast the application has sent, in order.
 */
package com.ralmetro.rawdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a panel and an ini in a folder, RawDataTest started on them, its looper run. */
final class Screen {
    /**
     * A header line, then two frames of five comma-separated values.
     */
    static final String PASS_PANEL = "channels=4,3,2,2,1\n1000,1010,990,1000,500\n1002,1008,992,998,510\n";

    private Screen() {
    }

    /** Writes the panel as the node and "test.ini" with the given lines into a new folder. */
    static File panel(String panel, String... ini) throws IOException {
        File dir = Files.createTempDirectory("panel").toFile();
        write(new File(dir, "panel.txt"), panel);
        // With no lines the ini is only a newline and holds no keys.
        write(new File(dir, "test.ini"), String.join("\n", ini) + "\n");
        // The last panel() call decides the node for every later start until the property is
        // cleared.
        System.setProperty("openshort.node", new File(dir, "panel.txt").getPath());
        return dir;
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Intent as a calling app sends it, reading the ini from dir. */
    static Intent intent(File dir) {
        return new Intent("android.intent.action.ralmetro.test").putExtra("inidir", dir.getPath());
    }

    /** Starts RawDataTest with external storage mounted, as on the device. */
    static RawDataTest start(Intent intent) throws InterruptedException {
        // Set before the activity is built, so its start already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RawDataTest activity = Robolectric.buildActivity(RawDataTest.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Waits for the screen's test and sample threads to end; returns whether there were any. */
    static boolean join() throws InterruptedException {
        boolean any = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads of classes nested in RawDataTest match. getAllStackTraces lists live
            // threads only, so finished ones drop out, while one that never ends blocks here.
            if (thread.getClass().getName().startsWith(RawDataTest.class.getName() + "$")) {
                thread.join();
                any = true;
            }
        }
        return any;
    }

    /** Runs the main looper until the screen's test and sample threads have ended. */
    static void settle() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (join());
    }

    /** The testResult of each android.intent.action.ralmetro broadcast, in order. */
    static List<Integer> broadcastResults() {
        List<Integer> results = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.ralmetro".equals(intent.getAction())) {
                results.add(intent.getIntExtra("testResult", -1));
            }
        }
        return results;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
