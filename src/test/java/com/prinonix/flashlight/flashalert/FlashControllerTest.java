/*
 * Runs FlashController.run() on the test thread or on a plain thread to check loop counting, the
 * stop listener, endless runs with a zero count, and the timing difference between flash types.
 * timedRun saves a flash type, creates a controller with 200 and a count of 2, and times the whole
 * run in milliseconds.
 */
package com.prinonix.flashlight.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import flash.FlashController;

public class FlashControllerTest extends AppTestBase {
    private long timedRun(int flashType) {
        utils.AppPreferences.getInstance(app).putString("{\"id\":" + flashType + "}", "KEY_FLASH_TYPE");
        FlashController controller = FlashController.create(app, 200, 2, false);
        long begin = System.nanoTime();
        controller.run();
        return (System.nanoTime() - begin) / 1_000_000;
    }

    @Test
    public void loopCountEndsTheRunAndCallsTheListenerOnce() {
        int[] calls = {0};
        FlashController controller = FlashController.create(app, 50, 3, false);
        // A new controller reports stopped until a run begins.
        assertTrue(controller.stopped);
        controller.onStopListener = () -> calls[0]++;
        controller.run();
        assertEquals(3, controller.position);
        assertTrue(controller.stopped);
        assertFalse(torch());
        assertEquals(1, calls[0]);
        // A second run after the count was reached does not call the listener again.
        controller.run();
        assertEquals(1, calls[0]);
    }

    @Test
    public void zeroLoopCountRunsUntilStopped() throws Exception {
        FlashController controller = FlashController.create(app, 50, 0, false);
        Thread thread = new Thread(controller);
        thread.start();
        // With count 0, position keeps rising past 12, and only setting stopped ends the thread.
        await(2000, () -> controller.position > 12);
        assertFalse(controller.stopped);
        controller.stopped = true;
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertFalse(torch());
    }

    @Test
    public void rhythmShortensEveryOtherBlink() {
        long continuous = timedRun(1);
        long rhythm = timedRun(2);
        assertTrue(continuous >= 800);
        // Rhythm still takes at least 700 ms but must finish more than 50 ms sooner than
        // continuous.
        assertTrue(rhythm >= 700 && rhythm < continuous - 50);
    }
}
