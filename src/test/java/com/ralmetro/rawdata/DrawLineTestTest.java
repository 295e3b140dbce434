/*
 * Robolectric tests of the line-drawing step that follows an open/short run. The first three tests
 * run RawDataTest with command 1 on LINE_PANEL, whose one deviating screen value makes it start
 * DrawLineTest instead of broadcasting. They then dispatch synthetic strokes or keys to that
 * activity and feed its result back to the screen. strokeRules skips the activities and builds
 * OpenShortCheck.DrawLineTest directly on a 1000 by 1000 display, with its ini read from a fresh
 * folder.
 */
package com.ralmetro.rawdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralmetro.share.OpenShortCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawLineTestTest {
    /** One screen value 14% off its frame's mean: between AccordLine and AccordLimit. */
    private static final String LINE_PANEL = "channels=4,3,2,2,1\n1000,1000,1000,1200,500\n";
    /**
     * These are shared geometry keys. ini() places them after the two accord limits and before
     * each test's own lines, while strokeRules writes its own full key lists instead.
     */
    private static final String[] SIZES = {"Size_X=100", "Size_Y=100", "Size_DeltaLimit=10", "Size_LineDeltaV=5",
            "Size_DeltaWidthV=10", "Size_LineDiscard=1", "Size_LineQuickLimit=50",
            "Size_LineDistanceMinLimit=20", "Size_HalfTPLineDistanceMinLimit=20"};

    private static String[] ini(String... lines) {
        List<String> all = new ArrayList<>(List.of("AccordLimit=20", "AccordLine=10"));
        all.addAll(List.of(SIZES));
        all.addAll(List.of(lines));
        return all.toArray(new String[0]);
    }

    /** Runs the open/short test on the panel; returns the screen, which has started DrawLineTest. */
    private static RawDataTest screenAtDrawLine(String... ini) throws Exception {
        RawDataTest screen = Screen.start(Screen.intent(Screen.panel(LINE_PANEL, ini)).putExtra("command", 1));
        // No broadcast yet: the screen holds its result back until the draw-line step returns.
        assertTrue(Screen.broadcastResults().isEmpty());
        return screen;
    }

    private static DrawLineTest open(RawDataTest screen) throws Exception {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawLineTest.class.getName(), next.getComponent().getClassName());
        DrawLineTest drawLine = Robolectric.buildActivity(DrawLineTest.class, next).setup().get();
        Screen.settle();
        return drawLine;
    }

    /** Draws a horizontal stroke across the whole view at the given fraction of its height. */
    private static void stroke(View view, float heightFraction) {
        // Eleven points at one height: DOWN at x 0, a MOVE at each tenth of the width, UP at the
        // full width; a fraction of 0.75 on a view 800 high gives y 600.
        float y = view.getHeight() * heightFraction;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int i = 1; i < 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, view.getWidth() * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
    }

    private static int handBack(RawDataTest screen, DrawLineTest drawLine) throws Exception {
        Intent result = shadowOf(drawLine).getResultIntent();
        // The DrawLineTest's result intent reaches the screen as an activity result with result
        // code 0; the newest broadcast is what the screen decided after merging it.
        shadowOf(screen).receiveResult(new Intent(screen, DrawLineTest.class), 0, result);
        Screen.settle();
        List<Integer> results = Screen.broadcastResults();
        return results.get(results.size() - 1);
    }

    @Test
    public void fixedLinesDrawnInTheirBandsPassAndTheScreenShowsTheMergedResult() throws Exception {
        RawDataTest screen = screenAtDrawLine(ini("LineMode=1", "LineNumber=2", "Size_LinePos=25,75"));
        DrawLineTest drawLine = open(screen);
        // Neither this stroke nor the next counts: had either been accepted, the 0.25 stroke would
        // already finish the test before the assertFalse below.
        stroke(drawLine.mView, 0.5f);
        stroke(drawLine.mView, 0.75f); // the second line's band, before the first is passed
        stroke(drawLine.mView, 0.25f);
        assertFalse(drawLine.isFinishing());
        stroke(drawLine.mView, 0.75f);
        assertTrue(drawLine.isFinishing());
        assertTrue(shadowOf(drawLine).getResultIntent().getBooleanExtra("drawlinetest", false));
        // A result of 0 and the pass text show that a passed draw-line step outweighs the screen
        // value that sent the panel there.
        assertEquals(0, handBack(screen, drawLine));
        assertEquals(screen.getString(R.string.test_pass), Screen.text(screen, R.id.text_view));
    }

    @Test
    public void floatLinesTooCloseAreRefusedAndLineNumberLinesComplete() throws Exception {
        DrawLineTest drawLine = open(screenAtDrawLine(ini("LineMode=0", "LineNumber=2")));
        stroke(drawLine.mView, 0.4f);
        // This stroke is 0.15 of the height below the first, with Size_LineDistanceMinLimit=20 on
        // Size_Y=100; the only text drawn afterwards is line_illegal, and the test is not
        // finished.
        stroke(drawLine.mView, 0.55f);
        List<String> texts = new ArrayList<>();
        // draw() runs onDraw on this canvas, which records each drawText string.
        drawLine.mView.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertEquals(List.of(drawLine.getString(R.string.line_illegal)), texts);
        assertFalse(drawLine.isFinishing());
        // This stroke is 0.4 of the height from the first, so it is accepted and the two lines of
        // LineNumber=2 are complete.
        stroke(drawLine.mView, 0.8f);
        assertTrue(drawLine.isFinishing());
    }

    @Test
    public void leavingAsksFirstAndOkReturnsAFailThatTheScreenAddsAsBit2() throws Exception {
        RawDataTest screen = screenAtDrawLine(ini("LineMode=1", "LineNumber=1", "Size_LinePos=50"));
        DrawLineTest drawLine = open(screen);
        // Back and both D-pad keys each ask the same exit question, and the negative button keeps
        // the test open.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            drawLine.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(drawLine.getString(R.string.dialog_tips_exit), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Screen.settle();
            assertFalse(drawLine.isFinishing());
        }
        drawLine.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertTrue(drawLine.isFinishing());
        // The default is true, so false proves that the extra was set to false.
        assertFalse(shadowOf(drawLine).getResultIntent().getBooleanExtra("drawlinetest", true));
        // The refused step comes back to the screen as bit 2, and the text names the accord limit.
        assertEquals(1 << 2, handBack(screen, drawLine));
        assertEquals(screen.getString(R.string.test_ng) + screen.getString(R.string.beyond_accord_limit),
                Screen.text(screen, R.id.text_view));
    }

    /** A DrawLineTest on a 1000 x 1000 screen, its parameters read from the ini in a new folder. */
    private static OpenShortCheck.DrawLineTest rules(String... ini) throws Exception {
        File dir = Screen.panel(LINE_PANEL, ini);
        // The ini is found through this call, made before the line test is built; a null message
        // is enough because nothing is drawn here.
        OpenShortCheck.setIniFindDir(dir.getPath());
        OpenShortCheck.DrawLineTest rules = new OpenShortCheck.DrawLineTest(null);
        rules.initDisplay(1000, 1000);
        return rules;
    }

    /** Draws a stroke from the points x0, y0, x1, y1, ...; returns whether the test completed. */
    private static boolean draw(OpenShortCheck.DrawLineTest rules, float... points) {
        float[] x = new float[points.length / 2];
        float[] y = new float[points.length / 2];
        for (int i = 0; i < x.length; i++) {
            x[i] = points[2 * i];
            y[i] = points[2 * i + 1];
        }
        // As the view does on ACTION_DOWN, the first height is reported before the whole stroke is
        // analysed.
        rules.lineLegalFloatMode(y[0]);
        return rules.analysisLineTestComplete(x, y, x.length);
    }

    @Test
    public void strokeRules() throws Exception {
        // Float mode with Size_X=100 and Size_Y=1000: the failing stroke below drifts 20 from its
        // start, the passing one only 8.
        String[] wide = {"Size_X=100", "Size_Y=1000", "Size_DeltaLimit=10", "Size_LineDeltaV=100", "Size_DeltaWidthV=10",
                "Size_LineDiscard=1", "Size_LineQuickLimit=50", "LineMode=0", "LineNumber=1"};
        // One fixed line is a valid Size_LinePos.
        assertTrue(draw(rules("LineMode=1", "Size_X=1000", "Size_Y=1000", "Size_DeltaLimit=100", "Size_LineDeltaV=100",
                "Size_DeltaWidthV=100", "Size_LineQuickLimit=500", "Size_LinePos=240"), 0, 240, 500, 240, 1000, 240));
        // Float mode's vertical limit is scaled with the height, as its band is drawn.
        assertFalse(draw(rules(wide), 0, 500, 250, 505, 500, 515, 750, 520, 1000, 520));
        assertTrue(draw(rules(wide), 0, 500, 250, 503, 500, 505, 750, 508, 1000, 508));
        // A stroke must reach both edges.
        assertFalse(draw(rules(wide), 100, 500, 550, 500, 1000, 500));
        // Every Size_DeltaWidthV stretch is held to Size_LineDeltaV, not only the first.
        String[] wobble = wide.clone();
        // Indexes 3 and 4 are Size_LineDeltaV and Size_DeltaWidthV. The first stroke strays at
        // most 2. The second holds 500 up to x 500, jumps 8 at x 600 and returns.
        wobble[3] = "Size_LineDeltaV=5";
        wobble[4] = "Size_DeltaWidthV=30";
        assertTrue(draw(rules(wobble), 0, 500, 250, 501, 500, 502, 750, 501, 1000, 500));
        assertFalse(draw(rules(wobble), 0, 500, 250, 500, 500, 500, 600, 508, 700, 500, 1000, 500));
    }
}
