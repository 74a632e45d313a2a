package flash;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import utils.AppPreferences;

/**
 * Drives the camera torch. One shared instance blinks it on its own thread: run() repeats
 * on for onDuration, off for offDuration until stopped is set or loopCount cycles have run
 * (0 means until stopped). stopped is true while no pattern runs.
 */
public class FlashController implements Runnable {
    public interface OnStopListener {
        void onStopped();
    }

    public static FlashController instance;
    public static Context context;
    public static int loopCount;
    public static int managerFlash;
    public static boolean isMotorola;
    /** 1 continuous, 2 rhythm: a short blink, then a normal one. */
    public static int flashSetting = 1;
    private static String cameraId;

    public volatile boolean stopped = true;
    public volatile OnStopListener onStopListener;
    public int onDuration;
    public int offDuration;
    public int position;
    private volatile Thread runner;

    public static FlashController getInstance(Context ctx) {
        context = ctx;
        if (instance == null) {
            instance = new FlashController();
        }
        return instance;
    }

    /**
     * Configures the shared instance to blink with the given period; stopped is left as it is.
     * The last argument is not used.
     */
    public static FlashController create(Context ctx, int periodMs, int count, boolean ringing) {
        FlashController controller = getInstance(ctx);
        controller.onDuration = periodMs;
        controller.offDuration = periodMs;
        controller.position = 0;
        loopCount = count;
        AppPreferences settings = AppPreferences.getInstance(ctx);
        managerFlash = settings.preferences.getInt("manager_flash", 2);
        isMotorola = Build.MODEL.contains("motorola");
        flashSetting = settings.getFlashSetting();
        prepare(ctx);
        return controller;
    }

    /** Finds the camera that has a flash unit. */
    public static void prepare(Context ctx) {
        try {
            CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("FlashController", "no camera", e);
        }
    }

    public void turnOn() {
        setTorch(true);
    }

    public void turnOff() {
        setTorch(false);
    }

    private void setTorch(boolean on) {
        if (cameraId == null) {
            prepare(context);
        }
        try {
            ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).setTorchMode(cameraId, on);
        } catch (Exception e) {
            Log.e("FlashController", "torch", e);
        }
    }

    @Override
    public void run() {
        Thread me = Thread.currentThread();
        runner = me;
        stopped = false;
        int cycles = 0;
        try {
            while (!stopped && runner == me && (loopCount == 0 || cycles < loopCount)) {
                turnOn();
                Thread.sleep(flashSetting == 2 && position % 2 == 0 ? onDuration / 2 : onDuration);
                turnOff();
                Thread.sleep(offDuration);
                position++;
                cycles++;
            }
        } catch (InterruptedException ignored) {
        }
        // A newer run of this instance has taken over: it owns the torch and the listener.
        if (runner != me) {
            return;
        }
        stopped = true;
        turnOff();
        OnStopListener listener = onStopListener;
        onStopListener = null;
        if (listener != null) {
            listener.onStopped();
        }
    }
}
