/*
 * Robolectric tests of sampling on RawDataTest: the sample button writing rawdata.csv into
 * resultdir, command 2 failing on an unwritable resultdir, and the menu's read items, checked
 * through the RALMETRO log.
 */
package com.ralmetro.rawdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SampleTest {

    @Test
    public void sampleButtonSavesFiftyFramesInTheResultDir() throws Exception {
        File dir = Screen.panel(Screen.PASS_PANEL);
        File results = new File(dir, "results");
        RawDataTest activity = Screen.start(Screen.intent(dir).putExtra("resultdir", results.getPath()));
        activity.findViewById(R.id.sample_raw_btn).performClick();
        Screen.settle();
        assertEquals(activity.getString(R.string.sample_success), Screen.text(activity, R.id.text_view));
        List<String> frames = Files.readAllLines(new File(results, "rawdata.csv").toPath());
        // There are fifty lines although PASS_PANEL holds two frames; the first two lines are
        // those frames, in order.
        assertEquals(50, frames.size());
        assertEquals(List.of("1000,1010,990,1000,500", "1002,1008,992,998,510"), frames.subList(0, 2));
    }

    @Test
    public void commandTwoFailsWhenTheResultDirCannotBeWritten() throws Exception {
        File dir = Screen.panel(Screen.PASS_PANEL);
        // panel.txt is a file, so it cannot serve as the result folder.
        String notADir = new File(dir, "panel.txt").getPath();
        RawDataTest activity = Screen.start(Screen.intent(dir).putExtra("command", 2).putExtra("resultdir", notADir));
        assertEquals(activity.getString(R.string.sample_fail), Screen.text(activity, R.id.text_view));
    }

    @Test
    public void menuReadsRawThenDiffValuesIntoTheArray() throws Exception {
        RawDataTest activity = Screen.start(Screen.intent(Screen.panel(Screen.PASS_PANEL)));
        // Item 0 samples, which the success text confirms, before item 1 reads.
        shadowOf(activity).clickMenuItem(0);
        Screen.settle();
        assertEquals(activity.getString(R.string.sample_success), Screen.text(activity, R.id.text_view));
        shadowOf(activity).clickMenuItem(1);
        Screen.settle();
        String log = ShadowLog.getLogsForTag("RALMETRO").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("mScDrvCnt = 2,mScSenCnt = 2,mKeyCnt = 1"));
        // Item 1 logs the second frame's values from index 1 on. It then logs their differences
        // from the first frame: 1008-1010 gives -2, 992-990 gives 2, 998-1000 gives -2 and 510-500
        // gives 10.
        assertTrue(log, log.contains("mAccord[1] = 1008\nmAccord[2] = 992\nmAccord[3] = 998\nmAccord[4] = 510"));
        assertTrue(log, log.contains("mAccord[1] = -2\nmAccord[2] = 2\nmAccord[3] = -2\nmAccord[4] = 10"));
    }
}
