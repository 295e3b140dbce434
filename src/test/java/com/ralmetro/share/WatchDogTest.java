/*
 * Checks WatchDogShare's timing with real sleeps. After startWatchDog(0, 100), clearing every 10
 * ms for about 300 ms gives no bark, and 350 ms without clearing gives at least one. After
 * cancelWatchDog the count stays fixed for 250 ms.
 */
package com.ralmetro.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

// Robolectric's runner, so that OpenShortCheck and its library load in the same sandbox as elsewhere.
@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {

    @Test
    public void barksOnlyWhenNotClearedBetweenTwoTicksAndStopsWhenCancelled() throws Exception {
        AtomicInteger barks = new AtomicInteger();
        OpenShortCheck.WatchDogShare dog = new OpenShortCheck.WatchDogShare() {
            @Override
            public void watchDogAnormaly() {
                barks.incrementAndGet();
            }
        };
        dog.startWatchDog(0, 100);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            dog.clearWatchDog();
        }
        assertEquals(0, barks.get());
        Thread.sleep(350);
        assertTrue(barks.get() > 0);
        dog.cancelWatchDog();
        // The count is read after cancelling, so a bark racing the cancel is already included
        // before the comparison.
        int barked = barks.get();
        Thread.sleep(250);
        assertEquals(barked, barks.get());
    }
}
