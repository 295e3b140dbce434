/*
 * Robolectric tests of what RawDataTest does on start before any test runs. They cover opening the
 * node named by the openshort.node property, the version line, enabling the buttons, leaving
 * without an action and copying the bundled ini. They also cover the wake lock, the language
 * extra, the HotKnot question and the debug log copy. Each start goes through Screen, which waits
 * for the screen's threads.
 */
package com.ralmetro.rawdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {

    @Test
    public void showsVersionsAndEnablesButtonsWhenTheNodeOpens() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL)));
        assertTrue(Screen.text(activity, R.id.text_version).startsWith("Version:1.0  so:openshort-stub 1.0"));
        assertTrue(activity.findViewById(R.id.raw_test_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.sample_raw_btn).isEnabled());
    }

    @Test
    public void saysNotSupportedAndDisablesButtonsWhenTheNodeCannotOpen() throws Exception {
        // Earlier tests leave the property set for the whole JVM, so clearing it gives no node. An
        // action other than the app's own still shows the not-supported text rather than
        // finishing.
        System.clearProperty("openshort.node");
        RawDataTest activity = Screen.start(new Intent("any"));
        assertEquals(activity.getString(R.string.not_support_func), Screen.text(activity, R.id.text_view));
        assertFalse(activity.findViewById(R.id.raw_test_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.sample_raw_btn).isEnabled());
    }

    @Test
    public void finishesWithoutAnAction() throws Exception {
        // This only sets the node; an intent without an action finishes the screen.
        Screen.panel(Screen.PASS_PANEL);
        assertTrue(Screen.start(new Intent()).isFinishing());
    }

    @Test
    public void copiesTheBundledIniIntoTheFilesDir() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL)));
        // The panel's own test.ini is empty here, so RawMax= can only come from the copied bundled
        // ini.
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "test.ini").toPath()))
                .contains("RawMax="));
    }

    @Test
    public void holdsAWakeLockWhileTheScreenIsUp() throws Exception {
        Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL)));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void languageExtraSetsTheResourcesLocale() throws Exception {
        Intent intent = Screen.intent(Screen.panel(Screen.PASS_PANEL)).putExtra("language", "en");
        assertEquals("en", Screen.start(intent).getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void asksToStopHotKnotAndLeavesOnOk() throws Exception {
        // HotKnotAdapter.isEnabled reads this property; the finally block clears it so later tests
        // start with HotKnot off.
        System.setProperty("hotknot.enabled", "true");
        try {
            RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL)));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.stop_hotknot_tips),
                    org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
            // The question holds the screen open until OK is pressed.
            assertFalse(activity.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screen.settle();
            assertTrue(activity.isFinishing());
        } finally {
            System.clearProperty("hotknot.enabled");
        }
    }

    @Test
    public void copiesTheAppsLogLinesIntoDebugTxt() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL)));
        activity.findViewById(R.id.raw_test_btn).performClick();
        Screen.settle();
        File debug = new File(Environment.getExternalStorageDirectory(), "Rawdata/debug.txt");
        String log = "";
        // The log reaches debug.txt from another thread, so the file is polled every 50 ms for up
        // to 5 s until the final result line appears.
        for (int i = 0; i < 100 && !log.contains("test_ng is"); i++) {
            Thread.sleep(50);
            log = new String(Files.readAllBytes(debug.toPath()));
        }
        // The log is passed as the failure message, so a miss shows what was copied.
        assertTrue(log, log.contains("D/RALMETRO: Acquire wakelock!"));
        assertTrue(log, log.contains("test_ng is" + activity.getString(R.string.test_pass)));
    }
}
