/*
 * Hosts VideoPlayFragment in a FragmentActivity for VideoPlayActivityTest's device code and drives
 * its buttons, reusing that class's camera() routing and waitFor. open starts the CameraDevice,
 * commits the fragment, and waits for the connect toast and for frames on the player's video port;
 * button clicks a button and returns it so its new label can be read. The tests cover snapshots
 * while the video is open and closed, a preview reopened while paused, the stream and sound
 * toggles, talk from a microphone source set through ShadowAudioRecord, and talk refused by a
 * camera without audio out. tearDown destroys the host, closes the camera and clears the audio
 * source.
 */
package com.velbedex.aidatashop.ui.video;

import static com.velbedex.aidatashop.ui.video.VideoPlayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.velbedex.aidatashop.R;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.device.CameraDevice;
import com.vs98.tsapp.manager.NetDevManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayFragmentTest {

    /**
     * One AVPlaySDK instance, counting the frames per port that the tests wait on.
     */
    private final AVPlaySDK sdk = AVPlaySDK.getInstance();
    private CameraDevice camera;
    private ActivityController<FragmentActivity> host;
    private VideoPlayFragment fragment;

    @After
    public void tearDown() {
        if (host != null) host.pause().stop().destroy();
        if (camera != null) camera.close();
        // The audio source is static in ShadowAudioRecord, so it is cleared after every test.
        ShadowAudioRecord.clearSource();
    }

    /** Hosts the fragment for the camera's code; waits until it has connected and frames reach the player. */
    private void open(CameraDevice device) throws Exception {
        camera = VideoPlayActivityTest.camera(device);
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = VideoPlayFragment.newInstance(VideoPlayActivityTest.CODE, "Cam");
        // commitNow makes the fragment and its view exist before the waits begin.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // a login that ends before onResume opens the stream there, and onConnect opens it again
        waitFor(() -> ShadowToast.showedToast("连接成功"));
        waitForFrames();
    }

    private void waitForFrames() throws Exception {
        // Requires a valid port first, because frames are counted per port.
        waitFor(() -> fragment.avPlayer.isValidPort() && sdk.frames(fragment.avPlayer.getVideoPort()) > 0);
    }

    private Button button(int id) {
        Button button = fragment.getView().findViewById(id);
        button.performClick();
        return button;
    }

    @Test
    public void snapshotAndCloseOpenVideo() throws Exception {
        open(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD"));
        GL2JNIViewGesture.Renderer renderer = ((GL2JNIViewGesture) fragment.getView().findViewById(R.id.play_glview)).renderer;
        // The renderer is ready and bound to the fragment's video port.
        assertTrue(renderer.pendingInit && renderer.avHandle == fragment.avPlayer.getVideoPort());
        button(R.id.paizhao);
        // The first snapshot wrote a non-empty file and showed the success toast.
        assertTrue(new File(fragment.pathImg).length() > 0);
        assertEquals("截图成功", ShadowToast.getTextOfLatestToast());
        String first = fragment.pathImg;
        // The clock moves on before the second snapshot, which must get a new path while the first
        // file stays.
        Thread.sleep(2);
        button(R.id.paizhao);
        assertNotEquals(first, fragment.pathImg);
        assertTrue(new File(first).length() > 0 && new File(fragment.pathImg).length() > 0);

        button(R.id.closAV);
        // Closing the video frees the port.
        assertFalse(fragment.avPlayer.isValidPort());
        // With the video closed, a snapshot shows no toast, so the toast count stays the same.
        int toasts = ShadowToast.shownToastCount();
        button(R.id.paizhao);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Opening again must bring new frames on a new port.
        button(R.id.openAV);
        waitForFrames();
        // frames of the closed stream may still come before the camera has the new request
        waitFor(() -> camera.streamTypes().size() >= 2 && camera.openStreams() == 1);
        // Every stream request, before and after the reopen, asked for type 1.
        assertEquals(Arrays.asList(1), camera.streamTypes().stream().distinct().collect(Collectors.toList()));
    }

    @Test
    public void previewReopenedWhilePausedIsClosedAtDestroy() throws Exception {
        open(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD"));
        // Pausing closes the preview.
        host.pause();
        assertFalse(fragment.avPlayer.isValidPort());
        NetDevManager.getInstance().reconnectAll(true);  // logs in again: onConnect reopens the preview
        // The second login reopens the preview even though the host is paused.
        waitFor(() -> camera.logins() == 2 && fragment.avPlayer.isValidPort());
        // Destroying the host must close that reopened stream on the camera.
        host.stop().destroy();
        host = null;
        waitFor(() -> camera.openStreams() == 0);
    }

    @Test
    public void streamSwitchAndSoundLabel() throws Exception {
        open(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD"));
        // The label after the click names the stream now shown; the camera then receives a type 0
        // request after the type 1 one.
        assertEquals("子码流", button(R.id.maliu).getText().toString());
        waitForFrames();
        waitFor(() -> camera.streamTypes().contains(0));
        List<Integer> types = camera.streamTypes();
        assertEquals(Arrays.asList(1, 0), types.subList(types.size() - 2, types.size()));
        // Two clicks on the sound button toggle its label back and forth.
        assertEquals("关闭声音", button(R.id.sound).getText().toString());
        assertEquals("打开声音", button(R.id.sound).getText().toString());
    }

    @Test
    public void talkSendsMicrophoneAsALawUntilTurnedOff() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Each read sleeps 40 ms and reports the whole buffer as filled, so the talk thread sends
        // at a steady pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(40); // a block of 320 samples at 8 kHz
                } catch (InterruptedException e) {
                    return 0;
                }
                // Counts reads so the test can see when the microphone stops being read.
                reads.incrementAndGet();
                return size;
            }
        });
        open(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD"));
        // The first click starts talk, and the camera must be talking and have at least three
        // frames.
        assertEquals("关闭对讲", button(R.id.duijiang).getText().toString());
        waitFor(() -> camera.talking() && camera.talkFrames() >= 3);

        // The second click stops talk, and the camera leaves talking.
        assertEquals("打开对讲", button(R.id.duijiang).getText().toString());
        waitFor(() -> !camera.talking());
        // After a settling pause the read count must stay still for another 200 ms, proving the
        // microphone is no longer read.
        Thread.sleep(200);
        int done = reads.get();
        Thread.sleep(200);
        assertEquals(done, reads.get());
    }

    @Test
    public void talkRefusedWithoutAudioOut() throws Exception {
        // The camera reports no audio out, so talk is refused with a toast and the label stays on
        // its start text.
        open(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD").audioOut(false));
        button(R.id.duijiang);
        assertEquals("不支持对讲", ShadowToast.getTextOfLatestToast());
        assertEquals("打开对讲", ((Button) fragment.getView().findViewById(R.id.duijiang)).getText().toString());
    }
}
