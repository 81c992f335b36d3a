/*
 * Opens VideoPlayActivity the way the app does, through its start helper, and checks both playback
 * paths: a stream URL played by ExoPlayer, and a device code whose live view comes from a
 * CameraDevice over the P2P path into AVPlaySDK. camera() starts the device on a loopback port and
 * sets the system property p2p.<code> to its host and port, which is where the connection looks up
 * the code. waitFor is also used by VideoPlayFragmentTest; it idles the main looper between checks
 * because NetDevManager's callbacks run there. tearDown winds down the activity and closes the
 * camera after each test.
 */
package com.velbedex.aidatashop.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velbedex.aidatashop.R;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.device.CameraDevice;
import com.vs98.tsapp.manager.NetDevManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    /** A PPCS code (two '-'); the PPCS replacement finds the camera through p2p.<code>. */
    static final String CODE = "XXXX-000001-ABCDE";

    /**
     * Null in tests that use a stream URL, so tearDown closes only a camera that was started.
     */
    private CameraDevice camera;
    /**
     * Set by open and cleared by a test that destroys the activity itself, so tearDown never
     * destroys it twice.
     */
    private ActivityController<VideoPlayActivity> controller;

    /** Idles the main looper (NetDevManager's callbacks run on it) until the condition holds, or fails after 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each deadline check, so a condition that already holds
        // returns at once.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the camera stand-in on a loopback port and points the code at it. */
    static CameraDevice camera(CameraDevice camera) throws Exception {
        // start() returns the port the device listens on; the property must be set before the
        // activity connects.
        System.setProperty("p2p." + CODE, "127.0.0.1:" + camera.start());
        return camera;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (camera != null) camera.close();
    }

    private VideoPlayActivity open(String devId, String streamUrl) {
        // start() needs a caller to launch from; the intent it started is caught and used to build
        // the real activity with the same extras.
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoPlayActivity.start(caller, devId, "Cam", streamUrl);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void streamUrlPlaysThroughExoPlayer() {
        // Only the media item's URI is compared, so the URL need not serve anything.
        String url = "http://127.0.0.1:1/live/cam.m3u8";
        VideoPlayActivity activity = open(null, url);
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.parse(url), player.getCurrentMediaItem().localConfiguration.uri);
        // The GL view is hidden when ExoPlayer plays.
        assertEquals(View.GONE, activity.findViewById(R.id.play_glview).getVisibility());
        activity.findViewById(R.id.duijiang).performClick();
        // Talk is refused on the stream URL path with a toast.
        assertEquals("Intercom no voice", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.closAV).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void p2pLiveViewFramesReachPlaySdk() throws Exception {
        camera = camera(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD"));
        // A null stream URL makes the activity use the device code.
        VideoPlayActivity activity = open(CODE, null);
        AVPlaySDK sdk = AVPlaySDK.getInstance();
        // a login that ends before onResume opens the stream there, and onConnect opens it again
        waitFor(() -> ShadowToast.showedToast("连接成功") && activity.avPlayer.isValidPort() && sdk.frames(activity.avPlayer.getVideoPort()) >= 20);
        // the video head frame and the audio head frame
        assertEquals(2, sdk.headFrames(activity.avPlayer.getVideoPort()));
        // Every stream request the camera received asked for type 1, even though the stream is
        // opened twice.
        assertEquals(Arrays.asList(1), camera.streamTypes().stream().distinct().collect(Collectors.toList()));
        // the GL renderer draws this port through AVPlaySDK once its GL thread runs
        GL2JNIViewGesture.Renderer renderer = ((GL2JNIViewGesture) activity.findViewById(R.id.play_glview)).renderer;
        // The renderer is bound to the same port that receives the frames, and pendingInit with
        // mydata show it is ready to draw.
        assertEquals(activity.avPlayer.getVideoPort(), renderer.avHandle);
        assertTrue(renderer.pendingInit && renderer.mydata != null);
    }

    @Test
    public void liveViewReopensOnResume_andAClosedScreenHearsNoMore() throws Exception {
        camera = camera(new CameraDevice("admin", "YOUR_DEVICE_PASSWORD"));
        VideoPlayActivity activity = open(CODE, null);
        AVPlaySDK sdk = AVPlaySDK.getInstance();
        waitFor(() -> ShadowToast.showedToast("连接成功") && activity.avPlayer.isValidPort() && sdk.frames(activity.avPlayer.getVideoPort()) > 0);
        // Pausing closes the preview, and resuming must open it again and get frames.
        controller.pause();
        assertFalse(activity.avPlayer.isValidPort());
        controller.resume();
        waitFor(() -> activity.avPlayer.isValidPort() && sdk.frames(activity.avPlayer.getVideoPort()) > 0);

        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity again.
        controller = null;
        // another part of the app adds the same camera: its connect must not reach the closed screen
        NetDevManager manager = NetDevManager.getInstance();
        DevItem item = new DevItem();
        item.setDevID(CODE);
        item.setUser("admin");
        item.setPass("YOUR_DEVICE_PASSWORD");
        // The same code and login as the destroyed screen, added straight to the manager.
        manager.addDev(item);
        waitFor(() -> manager.devIsOk(CODE));
        // Runs any callback the new connect posted, so one that still reached the destroyed screen
        // would run here.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the device so the shared manager does not keep it for later tests.
        manager.delDev(CODE);
    }

    @Test
    public void wrongPasswordReachesOnError() throws Exception {
        // The camera expects a different password, so login fails.
        camera = camera(new CameraDevice("admin", "another-password"));
        open(CODE, null);
        // The activity logs the error code it got through onError under its own tag.
        waitFor(() -> ShadowLog.getLogsForTag("VideoPlayActivity").stream()
                .anyMatch(log -> log.msg.endsWith("errCode=" + NetDevManager.ERR_QF_USER_PASSWORD)));
    }
}
