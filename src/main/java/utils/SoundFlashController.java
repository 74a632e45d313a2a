/*
 * Drives the torch from the microphone level. start() starts the Engine and a worker thread that
 * reads engine.level() every 50 ms and switches the torch through the FlashController singleton
 * only when the loud/quiet state changes. The thread field is the stop signal, so stop() clears
 * it, interrupts and waits up to a second, stops the engine, and turns the torch off even when
 * nothing was running.
 */
package utils;

import android.app.Activity;

import engine.Engine;
import flash.FlashController;

/** Music mode: the torch is on while the microphone level is above THRESHOLD, off below it. */
public class SoundFlashController implements Runnable {
    public static final int THRESHOLD = 3000;
    private final Engine engine;
    private final Activity activity;
    private volatile Thread thread;

    public SoundFlashController(Engine engine, Activity activity) {
        this.engine = engine;
        this.activity = activity;
    }

    public void start() {
        engine.start();
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        FlashController flash = FlashController.getInstance(activity);
        boolean on = false;
        // A later start() replaces the field, so an older thread sees a different value and ends;
        // after stop() sets null, the running thread ends the same way.
        while (thread == Thread.currentThread()) {
            boolean loud = engine.level() > THRESHOLD;
            // Comparing with the last state means turnOn or turnOff is called only on a change,
            // not on every tick. A level exactly at THRESHOLD counts as quiet.
            if (loud != on) {
                on = loud;
                if (on) {
                    flash.turnOn();
                } else {
                    flash.turnOff();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Ends music mode and turns the torch off. */
    public void stop() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
            try {
                running.join(1000);
            } catch (InterruptedException ignored) {
            }
            engine.stop();
        }
        FlashController.getInstance(activity).turnOff();
    }
}
