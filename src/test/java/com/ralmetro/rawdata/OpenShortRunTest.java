/*
 * Robolectric tests of an open/short run on RawDataTest, started either by the test button or by
 * the command extra set to 1. They check the interim and final text and colour, and the testResult
 * broadcast per run. They also check reading the ini named by iniformat, the autofinish,
 * successfinish and back-key exits, and the loop toggle on menu item 2.
 */
package com.ralmetro.rawdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralmetro.share.OpenShortCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenShortRunTest {
    /**
     * PASS_PANEL's first four values per frame, 990 to 1010, lie within the raw limits, and its
     * fifth, 500 or 510, lies within the key limits.
     */
    private static final String[] LIMITS = {"RawMax=1200", "RawMin=800", "KeyMax=700", "KeyMin=300"};

    @Test
    public void testButtonShowsTestingThenPassInGreenAndBroadcasts() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL, LIMITS)));
        activity.findViewById(R.id.raw_test_btn).performClick();
        // One idle shows the interim text; the result appears only after settle has waited for the
        // test thread.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.testing_tips), Screen.text(activity, R.id.text_view));
        Screen.settle();
        TextView text = activity.findViewById(R.id.text_view);
        assertEquals(activity.getString(R.string.test_pass), text.getText().toString());
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        assertEquals(List.of(0), Screen.broadcastResults());
    }

    @Test
    public void commandOneListsEachReasonInRed() throws Exception {
        // 1300 is above RawMax=1200 and the fifth value, 200, is below KeyMin=300. Two reasons are
        // therefore listed in that order, and the result 1 | 1 << 13, 8193, sets one bit per
        // reason.
        String panel = "channels=4,3,2,2,1\n1000,1300,1000,1000,200\n";
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(panel, LIMITS)).putExtra("command", 1));
        TextView text = activity.findViewById(R.id.text_view);
        assertEquals(activity.getString(R.string.test_ng) + activity.getString(R.string.beyond_max_limit)
                + activity.getString(R.string.beyond_key_min_limit), text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(List.of(1 | 1 << 13), Screen.broadcastResults());
    }

    @Test
    public void missingIniShowsTheFailCode() throws Exception {
        File empty = Screen.panel(Screen.PASS_PANEL);
        new File(empty, "test.ini").delete();
        // Without test.ini the text is test_fail followed directly by a hex code.
        RawDataTest activity = Screen.start(Screen.intent(empty).putExtra("command", 1));
        assertEquals(activity.getString(R.string.test_fail) + "fffffffe", Screen.text(activity, R.id.text_view));
    }

    @Test
    public void frequencesRunsThatOftenAndAutofinishReturnsTheResult() throws Exception {
        Intent intent = Screen.intent(Screen.panel(Screen.PASS_PANEL, LIMITS))
                .putExtra("command", 1).putExtra("frequences", 3).putExtra("autofinish", true);
        RawDataTest activity = Screen.start(intent);
        // frequences=3 gives three broadcasts of 0; autofinish then finishes with the same
        // testResult.
        assertEquals(List.of(0, 0, 0), Screen.broadcastResults());
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("testResult", -1));
    }

    @Test
    public void successfinishLeavesOnlyAfterAPass() throws Exception {
        // RawMax=900 fails against the panel's values near 1000, so successfinish keeps the screen
        // open; with LIMITS the run passes and the screen leaves.
        Intent intent = Screen.intent(Screen.panel(Screen.PASS_PANEL, "RawMax=900"))
                .putExtra("command", 1).putExtra("successfinish", true);
        assertFalse(Screen.start(intent).isFinishing());
        intent = Screen.intent(Screen.panel(Screen.PASS_PANEL, LIMITS))
                .putExtra("command", 1).putExtra("successfinish", true);
        assertTrue(Screen.start(intent).isFinishing());
    }

    @Test
    public void iniformatChoosesTheIniThatIsRead() throws Exception {
        File dir = Screen.panel(Screen.PASS_PANEL, LIMITS);
        // strict.ini allows raw values only up to 900, so the run fails with 1; the finally block
        // sets the format back to test for later tests.
        Screen.write(new File(dir, "strict.ini"), "RawMax=900\n");
        try {
            Screen.start(Screen.intent(dir).putExtra("command", 1).putExtra("iniformat", "strict"));
            assertEquals(List.of(1), Screen.broadcastResults());
        } finally {
            OpenShortCheck.setIniFormat("test");
        }
    }

    @Test
    public void backIsSwallowedWhileTestingAndFinishesWithTheResultWhenIdle() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL, "RawMax=900")));
        activity.findViewById(R.id.raw_test_btn).performClick();
        // Back is swallowed while the test thread runs. After settle, the run has failed on
        // RawMax=900 and back finishes with testResult 1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        Screen.settle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("testResult", -1));
    }

    @Test
    public void loopTestTogglesTheButtonAndStartsTheNextRunAfterAPass() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL, LIMITS)));
        // Menu item 2 switches loop mode, which shows in the button's label. join waits for the
        // first run, and one idle lets its pass start the next run before loop mode is switched
        // off.
        shadowOf(activity).clickMenuItem(2);
        assertEquals("整机循环测试", Screen.text(activity, R.id.raw_test_btn));
        activity.findViewById(R.id.raw_test_btn).performClick();
        Screen.join();
        shadowOf(activity.getMainLooper()).idle(); // the pass starts the next run
        shadowOf(activity).clickMenuItem(2);
        assertEquals(activity.getString(R.string.raw_data_test), Screen.text(activity, R.id.raw_test_btn));
        Screen.settle();
        // Two passes were broadcast: the first run and the run that its pass started.
        assertEquals(List.of(0, 0), Screen.broadcastResults());
    }
}
