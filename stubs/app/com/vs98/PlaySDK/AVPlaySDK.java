// Stands in for the vendor's native decoder and renderer (com.vs98.PlaySDK.AVPlaySDK, a JNI
// library): it decodes and draws nothing. It hands out ports, takes and counts head frames and
// frames per port, and writes a blank PNG as a snapshot once a video frame has come for the port.
package com.vs98.PlaySDK;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AVPlaySDK {

    public interface CBOnBitmap {
        void onData(int width, int height);
    }

    public interface CBOnAudioPlay {
        void onData(byte[] data, int size, int chans, int bits, int sampleRate);
    }

    private static final AVPlaySDK instance = new AVPlaySDK();
    // port -> {head frames, frames, video frames}
    private final Map<Long, int[]> ports = new HashMap<>();
    private long lastPort;
    private int totalFrames;

    public static AVPlaySDK getInstance() { return instance; }

    public synchronized long PlayerCreate() {
        ports.put(++lastPort, new int[3]);
        return lastPort;
    }

    public void PlayerSetPlayMode(long port, int mode) { }

    public void PlayerPlayJ(long port, CBOnBitmap onBitmap, CBOnAudioPlay onAudioPlay) { }

    public synchronized void PlayerVideoInit(long port, int codec, int flags) { count(port, 0); }

    public synchronized void PlayerAudioInit(long port, int codec, int sampleRate, int bits, int channels) { count(port, 0); }

    public synchronized int PlayerInputData(long port, byte[] data, int len, long pts, int type) {
        count(port, 1);
        if (type != 1) count(port, 2);
        totalFrames++;
        return 0;
    }

    private void count(long port, int what) {
        int[] counts = ports.get(port);
        if (counts != null) counts[what]++;
    }

    public synchronized int PlayerIsOver(long port) { return ports.containsKey(port) ? 0 : 1; }

    public void PlayerClipVideo(long port, int mode, int arg1, int arg2) { }

    public void PlayerStopJ(long port) { }

    public synchronized void PlayerDestroyJ(long port) { ports.remove(port); }

    public int PlayerCaptureIamge(long port, String path) {
        synchronized (this) {
            if (ports.get(port) == null || ports.get(port)[2] == 0) return -1;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static void PlayerFEInit(byte[] data, int len) { }

    public static void PlayerFEResize(int width, int height) { }

    public static void PlayerFEUninit() { }

    public void PlayerUpdateImage(long port, int type, int texture) { }

    // read-out for tests
    public synchronized int headFrames(long port) { return ports.containsKey(port) ? ports.get(port)[0] : 0; }

    public synchronized int frames(long port) { return ports.containsKey(port) ? ports.get(port)[1] : 0; }

    public synchronized int totalFrames() { return totalFrames; }
}
