/*
 * Builds the intent from whichever properties are set and starts RawDataTest through Screen.start,
 * which also runs the screen's worker threads to completion. It then prints the visible state in a
 * fixed order: version and result text, button states, a showing dialog, every broadcast, the
 * result when finishing, the next activity, the storage root and the copied debug log.
 */
package com.ralmetro.rawdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts RawDataTest the way a calling app does, with the extras given as -D properties under
 * their own names, and prints what the screen shows. Run with -Dtest=Launch (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String name : new String[] {"command", "frequences"}) {
            // Unset properties add no extra, so the screen keeps its own default for them.
            if (System.getProperty(name) != null) intent.putExtra(name, Integer.getInteger(name));
        }
        for (String name : new String[] {"autofinish", "successfinish"}) {
            // Boolean.getBoolean is true only for the text true in any letter case; any other set
            // value passes false.
            if (System.getProperty(name) != null) intent.putExtra(name, Boolean.getBoolean(name));
        }
        for (String name : new String[] {"resultdir", "inidir", "iniformat", "language"}) {
            if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
        }
        RawDataTest activity = Screen.start(intent);
        System.out.println("text_version: " + Screen.text(activity, R.id.text_version).trim());
        System.out.println("text_view: " + Screen.text(activity, R.id.text_view));
        System.out.println("sample_raw_btn enabled: " + activity.findViewById(R.id.sample_raw_btn).isEnabled()
                + ", raw_test_btn enabled: " + activity.findViewById(R.id.raw_test_btn).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be closed, so only one that is still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast " + broadcast.getAction() + " testResult=" + broadcast.getIntExtra("testResult", -1));
        }
        if (activity.isFinishing()) {
            // -1 is printed when the result carries no testResult.
            System.out.println("finished, testResult=" + shadowOf(activity).getResultIntent().getIntExtra("testResult", -1));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("started next: " + (next == null ? "none" : next.getComponent().getClassName()));
        // debug.txt is read from the Rawdata folder under this root, and only if the run created
        // it.
        File storage = Environment.getExternalStorageDirectory();
        System.out.println("storage: " + storage);
        Thread.sleep(500); // the logcat stand-in copies the log as it comes
        File debug = new File(storage, "Rawdata/debug.txt");
        if (debug.isFile()) {
            System.out.println("Rawdata/debug.txt:");
            Files.readAllLines(debug.toPath()).forEach(System.out::println);
        }
    }
}
