/*
 * Records mono 16-bit audio from the microphone at 44.1 kHz and reports loudness as the largest
 * absolute sample in one read. start must come before level, which returns 0 before start and
 * after stop. All three methods are synchronized, so stop cannot release the recorder in the
 * middle of a read.
 */
package engine;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/** Reads the microphone level: the loudest sample of the latest buffer (0 to 32767). */
public class Engine {
    private static final int RATE = 44100;
    private final short[] buffer = new short[1024];
    private AudioRecord record;

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // The buffer is at least 2048 bytes, room for the 1024 16-bit samples one level call
        // reads, or the device minimum if that is larger.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), buffer.length * 2);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        record.startRecording();
    }

    public synchronized int level() {
        if (record == null) {
            return 0;
        }
        // A negative error code from read makes the loop run zero times, so level returns 0.
        int read = record.read(buffer, 0, buffer.length);
        int max = 0;
        for (int i = 0; i < read; i++) {
            max = Math.max(max, Math.abs(buffer[i]));
        }
        return max;
    }

    public synchronized void stop() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }
}
