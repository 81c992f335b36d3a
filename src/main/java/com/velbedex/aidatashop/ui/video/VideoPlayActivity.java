/*
 * Plays a camera feed in one of two modes chosen in onCreate: an ExoPlayer stream when a stream
 * URL extra is present, or a P2P live stream through NetDevManager otherwise. In P2P mode,
 * initData registers the device and callbacks, and onConnect or onResume then calls openVideo.
 * openVideo creates a decoder port in AVPlayer and opens the AV stream with an AvData sink. AvData
 * forwards header and frame callbacks to avPlayer, which feeds the port that play_glview renders.
 * The ExoPlayer field doubles as the mode flag: while it is non-null, closeVide and onClick skip
 * all P2P handling.
 */
package com.velbedex.aidatashop.ui.video;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.velbedex.aidatashop.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频播放页 Activity。
 * 有直链时用 ExoPlayer 播放 m3u8，否则通过 TUTK P2P 播放设备实时视频。
 */
public class VideoPlayActivity extends AppCompatActivity
        implements NetDevManager.CBOnMessage, NetDevManager.CBPlayState,
        NetDevManager.CBOnCfgMsg, NetDevManager.CBRemoteFileSearch, View.OnClickListener {

    private static final String TAG = "VideoPlayActivity";

    public static final String EXTRA_DEV_ID = "devID";
    public static final String EXTRA_DEV_NAME = "devName";
    /**
     * A non-empty value here selects ExoPlayer mode and skips all device setup.
     */
    public static final String EXTRA_STREAM_URL = "streamurl";

    /**
     * Shared singleton; nulled in onDestroy after its callbacks are cleared.
     */
    private NetDevManager manager = NetDevManager.getInstance();
    private DevItem devItem;
    /**
     * Stays null in ExoPlayer mode, which makes the P2P checks in onResume and closeVide no-ops;
     * its preview flag records whether a stream is open.
     */
    private NetDevManager.DevNode devNode;
    private AvData avData;
    /**
     * Public so the static AvData can reach it; AvData null-checks it because onDestroy clears it.
     */
    public AVPlayer avPlayer;
    /**
     * Non-null only in ExoPlayer mode; closeVide and onClick branch on it.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;

    private GL2JNIViewGesture play_glview;
    private AVPlaySDK playSDK = AVPlaySDK.getInstance();
    private Button closAV;
    private Button duijiang;
    private Button paizhao;
    private Button maliu;
    private Button sound;

    private String pathVideo = Environment.getExternalStorageDirectory().getPath() + File.separator + "demovideo" + File.separator;
    private String pathImgDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "demo_pic" + File.separator;
    private String pathImg;

    /**
     * Nothing is posted to this handler in the code shown; onDestroy still clears any pending
     * callbacks.
     */
    private final Handler openVideoHandler = new Handler(Looper.getMainLooper());

    /**
     * 启动播放页
     */
    public static void start(AppCompatActivity caller, String devId, String devName, String streamUrl) {
        // A null devName becomes "Camera"; a null or empty streamUrl leads to P2P mode.
        Intent intent = new Intent(caller, VideoPlayActivity.class);
        intent.putExtra(EXTRA_DEV_ID, devId);
        intent.putExtra(EXTRA_DEV_NAME, devName != null ? devName : "Camera");
        intent.putExtra(EXTRA_STREAM_URL, streamUrl);
        caller.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        // The permission result is not awaited, so the directory creation below may run before
        // storage access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 100);
        }

        createTestDir();
        // Built once per onCreate from the current time.
        pathImg = pathImgDir + "Demo_PNG_" + System.currentTimeMillis() + ".png";
        initView();

        String streamUrl = getIntent().getStringExtra(EXTRA_STREAM_URL);
        if (streamUrl != null && !streamUrl.isEmpty()) {
            Log.d(TAG, "使用ExoPlayer播放m3u8视频: " + streamUrl);
            playM3u8Stream(streamUrl);
            // Returning here skips initData, so manager.initall and addDev never run and devNode
            // stays null.
            return;
        }
        initData();
    }

    private void playM3u8Stream(String m3u8Url) {
        // Hides the GL surface so only the ExoPlayer view is shown.
        play_glview.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(m3u8Url);
        player.setMediaItem(mediaItem);
        // prepare must come before play so the media item is loaded.
        player.prepare();
        player.play();
    }

    private void releasePlayer() {
        // Safe to call repeatedly: the null check plus nulling the field make later calls no-ops.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void createTestDir() {
        // mkdirs also creates missing parent folders; its result is ignored.
        if (!new File(pathVideo).exists()) new File(pathVideo).mkdirs();
        if (!new File(pathImgDir).exists()) new File(pathImgDir).mkdirs();
    }

    private void initView() {
        play_glview = findViewById(R.id.play_glview);
        playerView = findViewById(R.id.player_view);
        closAV = findViewById(R.id.closAV);
        duijiang = findViewById(R.id.duijiang);
        if (closAV != null) closAV.setOnClickListener(this);
        if (duijiang != null) duijiang.setOnClickListener(this);
    }

    /**
     * Registers the device and fetches its node but opens no stream; openVideo runs later from
     * onConnect or onResume.
     */
    private void initData() {
        manager.initall();
        devItem = new DevItem();
        String devId = getIntent().getStringExtra(EXTRA_DEV_ID);
        String devName = getIntent().getStringExtra(EXTRA_DEV_NAME);
        if (devId != null && !devId.isEmpty()) {
            devItem.setDevID(devId);
            devItem.setDevName(devName != null ? devName : "Camera");
        } else {
            devItem.setDevID("YOUR_DEVICE_UID");
            devItem.setDevName("XJ-M500CI_NN");
        }
        devItem.setUser("admin");
        devItem.setPass("YOUR_DEVICE_PASSWORD");
        manager.addDev(devItem);
        // devNode is the manager's node for this item, used for every later stream call.
        devNode = manager.getNode(devItem);
        manager.setMessageCB(this);
        manager.setConfigCB(this);
        avPlayer = new AVPlayer();
        play_glview.renderer.setInitType(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (play_glview != null) play_glview.onResume();
        if (manager != null) manager.setMessageCB(this);
        // onPause destroyed the port: reopen when the device is online and the port is gone or over
        if (avPlayer != null && devNode != null && devNode.isOnline() && (!avPlayer.isValidPort()
                || playSDK.PlayerIsOver(avPlayer.getVideoPort()) != 0)) {
            openVideo(devNode, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // closeVide does nothing in ExoPlayer mode, so the player is paused separately below.
        closeVide();
        if (play_glview != null) play_glview.onPause();
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: pending callbacks first, then the device and its callbacks, then the
        // render library and stream.
        openVideoHandler.removeCallbacksAndMessages(null);
        if (devNode != null) manager.delDev(devNode.getDevID());
        manager.setConfigCB(null);
        manager.setMessageCB(null);
        if (play_glview != null) play_glview.releaseLib();
        closeVide();
        manager = null;
        avPlayer = null;
        // This must run after closeVide, because closeVide returns immediately while player is
        // non-null.
        releasePlayer();
        super.onDestroy();
    }

    private void openVideo(NetDevManager.DevNode dev, int type) {
        // closeVide clears the preview flag on devNode, so the check below only stops a reopen
        // when dev is a different node that is already previewing.
        closeVide();
        if (dev.isPreview()) return;
        // Marked before the port is created, so closeVide will tear the stream down even if the
        // open request fails.
        dev.setPreview(true);
        avPlayer.create(dev.getDevID(), dev.getMyData());
        // A panorama device whose panoramaMode() returns 2 gets clip mode 3; a non-panorama device
        // gets 0.
        int panoramaMode = dev.isPanorama() ? dev.panoramaMode() + 1 : 0;
        playSDK.PlayerClipVideo(avPlayer.getVideoPort(), panoramaMode, 0, 0);
        avData = new AvData(playSDK, this);
        // A failed request is only logged; the port and preview flag stay set until the next
        // closeVide.
        if (!manager.openAVStream(dev, 0, avPlayer.getStreamType(), avData, null)) {
            Log.d(TAG, "openVideo: Request video failed!");
        }
        CppStruct.SMsgAVIoctrlGetVideoModeReq req = new CppStruct.SMsgAVIoctrlGetVideoModeReq();
        req.channel = 0;
        // The reply is delivered to onCfgMsg, which ignores it.
        manager.getConfig(dev, 0x372, CppStruct.toBuffer(req));
    }

    public void closeVide() {
        // In ExoPlayer mode there is no P2P stream to close.
        if (player != null) {
            return;
        }
        // The preview flag makes this idempotent: a second call finds it false and does nothing.
        if (devNode != null && devNode.isPreview()) {
            devNode.setPreview(false);
            manager.closeAVStream(devNode, 0);
            avData = null;
            if (avPlayer != null) {
                avPlayer.destroy();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both branches handle close and intercom the same way and differ only in the fallback
        // message.
        if (player != null) {
            if (id == R.id.closAV) {
                finish();
            } else if (id == R.id.duijiang) {
                Toast.makeText(this, "Intercom no voice", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "m3u8 disabled", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (id == R.id.closAV) {
            finish();
        } else if (id == R.id.duijiang) {
            Toast.makeText(this, "Intercom no voice", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnect(String devId, boolean isConnected) {
        // This callback may come off the UI thread, so Toasts and openVideo are posted with
        // runOnUiThread.
        if (isConnected) {
            Log.d(TAG, "onConnect: 连接成功, devID=" + devId);
            runOnUiThread(() -> {
                Toast.makeText(this, "连接成功", Toast.LENGTH_SHORT).show();
                // Events for other device ids are ignored.
                if (devNode != null && devId.equals(devNode.getDevID())) {
                    openVideo(devNode, 0);
                }
            });
        } else {
            Log.d(TAG, "onConnect: 连接断开");
            runOnUiThread(() -> Toast.makeText(this, "连接断开", Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onCfgMsg(String devId, int msgType, byte[] data) {
    }

    @Override
    public void onError(String devId, String from, int errCode) {
        Log.d(TAG, "onError: devID=" + devId + ", from=" + from + ", errCode=" + errCode);
        // Only the not-found error is shown to the user; every error is logged.
        if (errCode == NetDevManager.ERR_QF_NOT_FIND_DEV) {
            runOnUiThread(() -> Toast.makeText(this,
                    "P2P 连接失败(err=-3)，请确认设备在线、UID与密码正确", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onError(int returnCode) {
        Log.d(TAG, "播放 onError: code=" + returnCode);
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onFetch(ArrayList<CppStruct.SAvEvent> events) {
    }

    /**
     * Static sink handed to openAVStream; it holds the activity and reads avPlayer on each call,
     * so frames that arrive after onDestroy are dropped.
     */
    public static class AvData implements NetDevManager.CBOnAVData {
        private final AVPlaySDK playSDK;
        private final VideoPlayActivity activity;

        public AvData(AVPlaySDK playSDK, VideoPlayActivity activity) {
            this.playSDK = playSDK;
            this.activity = activity;
        }

        @Override
        public void onHeadFrame(int iVCode, int iACode, int iSRate, int iChans, int iBits) {
            if (activity.avPlayer != null) {
                activity.avPlayer.onHeadFrame(iVCode, iACode, iSRate, iChans, iBits);
            }
        }

        @Override
        public void onFrameData(byte[] data, int iLen, int iFrameType, int flags, long iPTSMS) {
            if (activity.avPlayer != null) {
                activity.avPlayer.onFrameData(data, iLen, iFrameType, flags, iPTSMS);
            }
        }
    }

    /**
     * Inner class that shares the activity's playSDK and play_glview; it owns one decoder port at
     * a time.
     */
    public final class AVPlayer implements NetDevManager.CBOnAVData {
        /**
         * A port value of 0 means that no port exists.
         */
        private static final long INVALID_PORT = 0;
        private long mVideoPort = INVALID_PORT;
        private String mDevID;
        private boolean mJumpFrame;
        private boolean mPrepareOK;
        private Object mPlayHandle;
        private boolean isReplay;
        /**
         * Passed as the stream type to openAVStream; no shown code changes it.
         */
        private int streamType = 1;

        public int getStreamType() {
            return streamType;
        }

        public void setStreamType(int streamType) {
            this.streamType = streamType;
        }

        public long getVideoPort() {
            return mVideoPort;
        }

        public String getDevID() {
            return mDevID;
        }

        public boolean isValidPort() {
            return (mVideoPort != INVALID_PORT);
        }

        /**
         * Decoding needs both a live port and a finished create.
         */
        public boolean canDecode() {
            return isValidPort() && mPrepareOK;
        }

        public void setPrepareOK(boolean status) {
            mPrepareOK = status;
        }

        public void setJumpFrame(boolean enable) {
            mJumpFrame = enable;
        }

        /**
         * Calls destroy first, so calling create again releases the old port before a new one is
         * made.
         */
        public void create(String devId, byte[] mydata) {
            destroy();
            mDevID = devId;
            mJumpFrame = false;
            mPrepareOK = false;

            mVideoPort = playSDK.PlayerCreate();
            playSDK.PlayerSetPlayMode(mVideoPort, 0);
            playSDK.PlayerPlayJ(mVideoPort, new AVPlaySDK.CBOnBitmap() {
                @Override
                public void onData(int width, int height) {
                    // The renderer buffer is sized from the dimensions the decoder reports.
                    play_glview.renderer.setRGBBuff(width, height);
                }
            }, new AVPlaySDK.CBOnAudioPlay() {
                @Override
                public void onData(byte[] data, int size, int iChans, int iBits, int iSampleRate) {
                }
            });

            play_glview.renderer.mydata = mydata;
            play_glview.renderer.avHandle = mVideoPort;
            play_glview.startRender();
            // Set last, so frames that arrive during setup are dropped by canDecode.
            setPrepareOK(true);
        }

        /**
         * Idempotent: when the port is already invalid, only the flags and the renderer state are
         * reset.
         */
        public void destroy() {
            mPrepareOK = false;
            mJumpFrame = false;
            if (play_glview != null) {
                play_glview.renderer.clear();
                play_glview.renderer.avHandle = INVALID_PORT;
            }
            if (mVideoPort != INVALID_PORT) {
                playSDK.PlayerStopJ(mVideoPort);
                playSDK.PlayerDestroyJ(mVideoPort);
                mVideoPort = INVALID_PORT;
            }
        }

        @Override
        public void onHeadFrame(int iVCode, int iACode, int iSRate, int iChans, int iBits) {
            // A header frame that arrives before create is ignored.
            if (!isValidPort()) return;
            // A codec value of 0 skips initializing that track.
            if (iVCode != 0) {
                playSDK.PlayerVideoInit(getVideoPort(), iVCode, 0);
            }
            if (iACode != 0) {
                playSDK.PlayerAudioInit(getVideoPort(), iACode, iSRate, iBits, iChans);
            }
        }

        @Override
        public void onFrameData(byte[] frameData, int size, int iFrameType, int frameFlag, long iPTSMS) {
            // Any frame arriving before create finishes, or after destroy, is discarded.
            if (!canDecode()) return;
            if (iFrameType == 1) {
                int result;
                do {
                    result = playSDK.PlayerInputData(getVideoPort(), frameData, size, iPTSMS, 1);
                    // The input is retried every 100 ms only when isReplay is set and the result
                    // is -1; in every other case it is sent once.
                    if (!isReplay || result != -1) break;
                    NetDevManager.msSleep(100);
                } while (!Thread.currentThread().isInterrupted());
            } else if (iFrameType == 0) {
                // 跳帧时只等待关键帧(frameFlag == 1)
                if (mJumpFrame && frameFlag != 1) {
                    return;
                } else {
                    // Once one input fails, non-key frames are skipped until a key frame is
                    // accepted.
                    int result;
                    do {
                        // Key frames (flag 1) are sent as type 2 and others as type 3.
                        int frameType = frameFlag == 1 ? 2 : 3;
                        result = playSDK.PlayerInputData(getVideoPort(), frameData, size, iPTSMS, frameType);
                        if (result == 0) {
                            // If a key frame returns 0, jump mode ends, so the following non-key
                            // frames are decoded again.
                            setJumpFrame(false);
                            break;
                        }
                        if (!isReplay || result != -1) {
                            // For example, a non-key frame returning -2 turns jump mode on, and
                            // later non-key frames then return early at the check above.
                            setJumpFrame(true);
                            break;
                        }
                        NetDevManager.msSleep(100);
                    } while (!Thread.currentThread().isInterrupted());
                }
            }
        }
    }
}
