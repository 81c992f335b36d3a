/*
 * Registers one camera with NetDevManager, waits for its connect callback, then pulls its
 * audio/video stream into an AVPlaySDK player drawn by the GL view. It also handles screenshots,
 * two-way talk and switching between two stream types. Control runs from onCreateView to initData,
 * which registers the device and creates the AVPlayer, then to onConnect, which calls openVideo on
 * the UI thread, which builds the player and opens the stream. AvData then forwards each frame to
 * whatever fragment.avPlayer currently is. The preview flag on devNode links openVideo and
 * closeVide, and a null avPlayer after onDestroy tells frame callbacks and the talk thread to
 * stop.
 */
package com.velbedex.aidatashop.ui.video;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.velbedex.aidatashop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment 版视频播放：
 * - 使用 NetDevManager.addDev(devItem) 统一管理；
 * - 回调 NetDevManager.CBOnMessage（onConnect / onError）与 CBOnCfgMsg（onCfgMsg）；
 * - 视频拉流 NetDevManager.openAVStream + AVPlaySDK.Player* 系列；
 * - 双向语音               NetDevManager.startTalk / stopTalk。
 */
public class VideoPlayFragment extends Fragment
        implements NetDevManager.CBOnMessage,
        NetDevManager.CBPlayState,
        NetDevManager.CBOnCfgMsg,
        NetDevManager.CBRemoteFileSearch,
        View.OnClickListener {

    /* ----------------------- View / Singletons ----------------------- */
    private GL2JNIViewGesture play_glview;

    /** 打开/关闭视频的按钮 */
    private Button closAV, openAV;

    /**
     * Button text doubles as toggle state via changeButtonState, and the talk thread polls
     * duijiang's text from its own thread to decide when to stop.
     */
    private Button paizhao, duijiang, sound, maliu;
    /**
     * SDK 管理
     */
    private NetDevManager manager = NetDevManager.getInstance();
    private AVPlaySDK playSDK = AVPlaySDK.getInstance();

    private boolean isHeadFrame = false;

    /**
     * 录像路径
     */
    String pathVideo = Environment.getExternalStorageDirectory()
            .getPath() + File.separator + "demovideo" + File.separator;
    /**
     * 截图路径
     */
    String pathImgDir = Environment.getExternalStorageDirectory()
            .getPath() + File.separator + "demo_pic" + File.separator;
    String pathImg;


    /** 设备节点 */
    private NetDevManager.DevNode devNode;
    /** 数据库设备项(仅作为 addDev 参数载体) */
    private DevItem devItem;

    /** 播放控制封装 */
    public AVPlayer avPlayer;
    /** 视频回调 */
    private AvData avData;

    private boolean isAudioHeadFrame = false;

    private static final String ARG_DEV_ID = "dev_id";
    private static final String ARG_DEV_NAME = "dev_name";

 private boolean isEchoCancelerAvailable = true; // 标识 AEC 是否可用


 private static final String TAG = "VideoPlayFragment";

 /**
  * Stores id and name in the arguments Bundle, which initData reads back. A null or empty id there
  * makes initData use its own fixed id and name.
  */
 public static VideoPlayFragment newInstance(String devID, String devName) {
    VideoPlayFragment f = new VideoPlayFragment();
    Bundle args = new Bundle();
    args.putString(ARG_DEV_ID, devID);
    args.putString(ARG_DEV_NAME, devName);
    f.setArguments(args);
    return f;
}

@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_video_play, container, false);

    // 检查硬件回声消除是否可用
    if (!AcousticEchoCanceler.isAvailable()) {
        Log.w(TAG, "AcousticEchoCanceler is not available, audio functionality will be disabled");
        isEchoCancelerAvailable = false;
    }

    // 请求权限
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    // The request returns at once, so createTestDir below can run before storage access is
    // granted; onClick makes the folders again for that reason.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(permissions, 100); // 动态申请权限
    }

    // 创建录像/截图目录
    createTestDir();

    // initView must come first, because initData dereferences play_glview.renderer.
    initView(view);
    initData();
    return view;
}

    /* ========================= Fragment 生命周期 ========================= */

    @Override
public void onResume() {
    super.onResume();
    // Only reopens when the device has connected (getMyData non-null) but no preview is running,
    // which is the state onPause leaves behind.
    if (play_glview != null) play_glview.onResume();
    if (avPlayer != null && devNode != null
            && devNode.getMyData() != null && !devNode.isPreview()) {
        openVideo(devNode, 0);   // 回到前台如果设备已连接但未预览，自动重拉流
    }
    // Registers the message callback again on every resume so connect and error events reach this
    // fragment.
    if (manager != null) { manager.setMessageCB(this); }
}

@Override
public void onPause() {
    super.onPause();
    // Stops the stream while hidden; onResume rebuilds it if the device is still connected.
    closeVide();
    if (play_glview != null) play_glview.onPause();
}

@Override
public void onDestroy() {
    super.onDestroy();
    // The device is removed and callbacks cleared before the preview is closed; devNode stays set
    // so closeVide can still find it.
    if (devNode != null) {
        // 从管理器移除设备
        manager.delDev(devNode.getDevID());
    }
    manager.setConfigCB(null);
    if (play_glview != null) play_glview.releaseLib();

    // A preview reopened by onConnect after onPause is closed while manager and avPlayer are
    // still set. Once these are null, frame callbacks still held by AvData see a null avPlayer and
    // drop the data.
    closeVide();
    manager = null;
    avPlayer = null;
}

    /* ========================= 视图 / 数据 初始化 ========================= */

    private void createTestDir() {
        // Each folder is created only if absent, so repeated calls are harmless.
        File pathVideoTmp = new File(pathVideo);
        if (!pathVideoTmp.exists()) pathVideoTmp.mkdirs();
        File pathImgTmp = new File(pathImgDir);
        if (!pathImgTmp.exists()) pathImgTmp.mkdirs();
    }

private void initView(View view) {
        play_glview = view.findViewById(R.id.play_glview);
        play_glview.setVisibility(View.VISIBLE);
        openAV = view.findViewById(R.id.openAV);
        closAV = view.findViewById(R.id.closAV);
        paizhao = view.findViewById(R.id.paizhao);
        duijiang = view.findViewById(R.id.duijiang);
        sound = view.findViewById(R.id.sound);
        maliu = view.findViewById(R.id.maliu);

        openAV.setOnClickListener(this);
        closAV.setOnClickListener(this);
        paizhao.setOnClickListener(this);
        duijiang.setOnClickListener(this);
        sound.setOnClickListener(this);
        maliu.setOnClickListener(this);
}

/**
 * 用参数填充 DevItem 并注册到 NetDevManager
 */
private void initData() {
    // initall runs before addDev; getNode then returns the node built for this DevItem, which
    // every later call uses.
    manager.initall();
    devItem = new DevItem();

    Bundle arg = getArguments();
    String id = (arg != null) ? arg.getString(ARG_DEV_ID) : null;
    String name = (arg != null) ? arg.getString(ARG_DEV_NAME) : null;
    // A missing Bundle, null id or empty id all lead to the fixed id and name on the next line.
    if (id == null || id.isEmpty()) {
        id = "YOUR_DEVICE_UID"; name = "XJ-M500CI_NN";
    }
    devItem.setDevID(id);
    devItem.setDevName(name != null ? name : "Camera");
    devItem.setUser("admin");
    devItem.setPass("YOUR_DEVICE_PASSWORD");
    manager.addDev(devItem);
    devNode = manager.getNode(devItem);
    manager.setMessageCB(this);
        /* SET/GET 命令统一分发（onCfgMsg） */
    manager.setConfigCB(this);

        avPlayer = new AVPlayer();
        play_glview.renderer.setInitType(-1);
}


    /* ========================= UI 事件 ========================= */

    /**
 * 启动/切换视频流
 * 设备须已连接（getMyData 非空），否则等待 onConnect 回调。
 */

    private void openVideo(NetDevManager.DevNode node, int channel) {
    // Any running preview on devNode is torn down first, so the player, stream and AvData are
    // always rebuilt from scratch.
    closeVide();

    if (node.isPreview()) return;                    // 仍处于预览状态则不重复打开
    if (node.getMyData() == null) {
        Log.w(TAG, "openVideo: device not connected yet (getMyData is null), wait for onConnect");
        if (getContext() != null) Toast.makeText(getContext(), "设备连接中，请稍候…", Toast.LENGTH_SHORT).show();
        return;
    }
    // The flag is set before anything is created so that a later closeVide will tear down this
    // stream.
    node.setPreview(true);

    avPlayer.create(node.getDevID(), node.getMyData());
    // 测试代码
    Log.d(TAG, "openVideo: avPlayer.getVideoPort() = " + avPlayer.getVideoPort());
    Log.d(TAG, "openVideo: devNode.getMyData() = " + (node.getMyData() != null ? "not null" : "null"));

    // The second argument is the node's panorama mode plus one for panorama devices, otherwise 0;
    // for example panoramaMode 2 gives 3.
    playSDK.PlayerClipVideo(avPlayer.getVideoPort(),
            node.isPanorama() ? node.panoramaMode() + 1 : 0, 0, 0);

    // A fresh AvData per open; closeVide drops this reference when the stream closes.
    avData = new AvData(playSDK, this);
    // Failure is only logged, and the preview flag stays true, so closeVide still runs its full
    // teardown.
    if (!manager.openAVStream(node, 0, avPlayer.getStreamType(), avData, null)) {
        Log.d(TAG, "openVideo: Request video failed!");
    }

    // 查询视频模式
    CppStruct.SMsgAVIoctrlGetVideoModeReq req = new CppStruct.SMsgAVIoctrlGetVideoModeReq();
    req.channel = 0;
    manager.getConfig(node, 882,
            CppStruct.toBuffer(req));
}




    @Override
public void onClick(View view) {
    switch (view.getId()) {
        case R.id.openAV:
            openVideo(devNode, 0);
            break;
        case R.id.closAV:
            closeVide();
            break;
        case R.id.paizhao:
            // each capture gets its own file name; the folders are made again in case the storage
            // permission came after onCreateView
            createTestDir();
            pathImg = pathImgDir + "Demo_PNG_" + System.currentTimeMillis() + ".png";
            // A non-zero return from PlayerCaptureIamge is treated as failure; only zero shows the
            // success toast.
            if (playSDK.PlayerCaptureIamge(avPlayer.getVideoPort(), pathImg) != 0) {
                Log.d(TAG, "截图失败!");
            } else {
                Log.d(TAG, "截图成功!");
                Toast.makeText(getContext(), "截图成功", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.duijiang:
            if (devNode.isSuppChat()) {
                Log.d(TAG, "onClick: 支持对讲");
                // changeButtonState returns true only when the text went from 打开对讲 to 关闭对讲, so
                // false here means talk was on or the text was unrecognised.
                if (!changeButtonState(duijiang, "关闭对讲", "打开对讲")) {
                    /*如果已打开对讲，则关闭*/
                    manager.stopTalk(devNode);
                    Log.d(TAG, "onClick: 如果当前打开，则关闭");
                } else {
                    Log.d(TAG, "onClick: 如果当前关闭，则打开");
                    // When the talk channel reports start, a background thread records and sends
                    // audio until the button text changes back or avPlayer becomes null.
                    manager.startTalk(devNode, new NetDevManager.CBOnTalk() {
                        @Override
                        public void onTalkStart(boolean ok) {
                            if (avPlayer == null) return;
                            // 对讲数据发送线程
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            sendTalkData();
                                        }
                                    }
                            ).start();
                        }
                        @Override
                        public void onTalkStop() {
                            if (avPlayer == null) return;
                        }
                    });
                }
            } else {
                Log.d(TAG, "onClick: 不支持对讲");
                Toast.makeText(getContext(), "不支持对讲", Toast.LENGTH_SHORT).show();
            }
            break;

        case R.id.sound:
            changeButtonState(sound, "关闭声音", "打开声音");
            break;
        case R.id.maliu:
            closeVide();
            // True means the text was 主码流 and is now 子码流, giving stream type 0; otherwise type 1
            // is used. The close above and the reopen below apply the new type.
            if (changeButtonState(maliu, "子码流", "主码流")) {  // 流状态处于改变之后
                avPlayer.setStreamType(0);
            } else {
                avPlayer.setStreamType(1);
            }
            openVideo(devNode, 0);
            break;
        default:
            break;
    }
}

    /**
     * 主要修改Button的状态
     */
    private boolean changeButtonState(Button myButton, String string1, String string2) {
    Log.d(TAG, "onClick:更改前 buttonString = " + myButton.getText().toString());
    if (myButton.getText().toString().equals(string2)) {
        myButton.setText(string1);
        Log.d(TAG, "onClick: 更改后 buttonString = " + myButton.getText().toString());
        // 更改当前按钮状态
        return true;
    } else if (myButton.getText().toString().equals(string1)) {
        myButton.setText(string2);
        Log.d(TAG, "onClick:更改后 buttonString = " + myButton.getText().toString());
        // 更改当前按钮状态
    }
    return false;
}

    /**
 * 关闭当前预览。
 */
public void closeVide() {
    // Returns early when nothing is previewing, so repeated calls from onPause, onDestroy and
    // openVideo are harmless. Teardown order is flag, stream, AvData reference, then player.
    if (devNode == null || !devNode.isPreview()) return;
    devNode.setPreview(false);
    manager.closeAVStream(devNode, 0);
    avData = null;
    avPlayer.destroy();
    isHeadFrame = false;
}

    /* ========================= MessageListener 回调 ========================= */

    /**
 * 设备连接回调。成功建连后可以安全地 openVideo。
 * 派发到主线程再操作 UI / Player。
 */
@Override
public void onConnect(String devID, boolean ok) {
    // A failed connection only toasts and logs; no stream is opened.
    if (!ok) {
        if (getContext() != null)
            Toast.makeText(getContext(), "连接断开", Toast.LENGTH_LONG).show();
        Log.d(TAG, "onConnect: 连接断开");
        return;
    }
    Log.d(TAG, "onConnect: 连接成功, devID=" + devID);

        // 在主线程安全地启动预览
    if (getActivity() == null || devNode == null || !devID.equals(devNode.getDevID())) {
        if (getContext() != null)
            Toast.makeText(getContext(), "连接成功", Toast.LENGTH_LONG).show();
        return;
    }
    // The callback can arrive off the main thread. The checks are repeated inside because the
    // fragment may detach before the runnable executes.
    getActivity().runOnUiThread(() -> {
        if (getActivity() == null || devNode == null || !isAdded()) return;
        Toast.makeText(getContext(), "连接成功", Toast.LENGTH_SHORT).show();
        openVideo(devNode, 0);               // 建连成功后再起视频流
    });
}

    /**
     * 错误回调
     */
@Override
public void onError(String devID, String where, int code) {
    Log.d(TAG, "onError: devID = " + devID + ", from = " + where + ", errCode = " + code);
    if (getContext() == null) return;
    // 连接失败(-3)，给用户清晰提示，避免无反应
    if (code == NetDevManager.ERR_QF_NOT_FIND_DEV) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (getContext() != null)
                    Toast.makeText(getContext(),
                            "P2P 连接失败(err=" + code + ")，请确认设备在线、UID与密码正确",
                            Toast.LENGTH_LONG).show();
            });
        }
    }
}

@Override
public void onError(int code) {
    Log.d(TAG, "播放 onError: code = " + code);
}

@Override
public void onCfgMsg(String devID, int netCmdType, byte[] msg) {
    // 此处不处理配置消息
}

@Override
public void onEnd() {}

@Override
public void onFetch(ArrayList<CppStruct.SAvEvent> evts) {}

    /* ========================= 语音对讲 发送线程 ========================= */

    /**
     * 录音并发送：8 kHz 单声道 16 位 PCM 转 G.711 A-law（codec 138, flags 1<<1，与 openTalk 一致），
     * 每块前加 FrameInfo，直到对讲关闭（按钮回到"打开对讲"）或 Fragment 销毁（avPlayer 为 null）。
     */
    private void sendTalkData() {
        // Keeps its own reference because onDestroy sets the manager field to null while this loop
        // may still be running.
        NetDevManager mgr = manager;
        // 8000 Hz, mono, 16-bit capture using the platform's minimum buffer size for that format.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        CppStruct.FrameInfo info = new CppStruct.FrameInfo();
        info.codec_id = CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_G711A;
        info.flags = (1 << 1);
        byte[] head = CppStruct.toBuffer(info);
        // 320 samples is 40 ms of audio at 8000 Hz, and each becomes one A-law byte.
        short[] pcm = new short[320];
        record.startRecording();
        // Stops when avPlayer is nulled by onDestroy, when the talk button no longer reads 关闭对讲,
        // or when read returns zero or a negative value.
        while (avPlayer != null && "关闭对讲".equals(duijiang.getText().toString())) {
            int n = record.read(pcm, 0, pcm.length);
            if (n <= 0) break;
            // The packet is the FrameInfo header followed by n encoded bytes. A full read of 320
            // samples gives head.length + 320 bytes.
            byte[] data = Arrays.copyOf(head, head.length + n);
            for (int i = 0; i < n; i++) data[head.length + i] = linearToALaw(pcm[i]);
            mgr.sendTalkData(devNode, data);
        }
        // The recorder is stopped and released on every exit from the loop.
        record.stop();
        record.release();
    }

    /** G.711 A-law：16 位线性 PCM 样本 -> 8 位 */
    private static byte linearToALaw(short sample) {
        // Shifting right by 3 keeps 13 bits. The mask 0xD5 marks positive samples and 0x55
        // negative ones, and negatives are folded to -pcm-1. Example: sample 1000 gives pcm 125
        // and segment 2, with mantissa (125>>2)&15 = 15, giving 0x2F, and 0x2F^0xD5 = 0xFA.
        int pcm = sample >> 3, mask = 0xD5;
        if (pcm < 0) { mask = 0x55; pcm = -pcm - 1; }
        int seg = 0;
        while (seg < 8 && pcm >= (32 << seg)) seg++;
        if (seg == 8) return (byte) (0x7F ^ mask);
        // Segments 0 and 1 drop one bit and higher segments drop seg bits, keeping four mantissa
        // bits under the three-bit segment number.
        return (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ mask);
    }

    /* ========================= 视频数据回调 ========================= */

    /**
 * 实现 onHeadFrame / onFrameData，用于把帧喂给本地播放器。
 */
public static class AvData implements NetDevManager.CBOnAVData {
    private AVPlaySDK playSDK;
    private VideoPlayFragment fragment;

    public AvData(AVPlaySDK playSDK, VideoPlayFragment fragment) {
        this.playSDK = playSDK;
        this.fragment = fragment;
    }

    @Override
    public void onHeadFrame(int videoCodec, int audioCodec,
                            int sampleRate, int channels, int sampleBits) {
        if (fragment.avPlayer == null) return;
        fragment.avPlayer.onHeadFrame(videoCodec, audioCodec, sampleRate, channels, sampleBits);
    }

    @Override
    public void onFrameData(byte[] buf, int len, int type, int flags, long ts) {
        if (fragment.avPlayer == null) return;
        fragment.avPlayer.onFrameData(buf, len, type, flags, ts);
    }
}

/**
 * Player 包装 + 视频链路数据输入的封装。
 */
public final class AVPlayer implements NetDevManager.CBOnAVData {
    static final private long INVALID_PORT = 0;
    private boolean isReplay;
    private boolean mJumpFrame;
    private boolean mPrepareOK;
    private String mDevID;
    private Object mPlayHandle;
    private long mVideoPort = INVALID_PORT; // 视频端口
    /**
     * Starts at 1; the stream-switch button sets 0 or 1 before reopening.
     */
    private int streamType = 1;

    private boolean isRecord = false;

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
        return mVideoPort != INVALID_PORT;
    }

    public boolean canDecode() {
        return isValidPort() && mPrepareOK;
    }

    /**
     * 创建视频播放所需要的资源。
     * 1.是端口就绪，以便作为onAVData数据出入口；
     * 2.完全就绪，可以开始同步解码播放视频。
     *
     * @param mDevID 设备ID
     * @param mydata 交给 Renderer 的设备数据，可为 null
     */
    public void create(String mDevID, final byte[] mydata) {
        // Releases any previous port first, so calling create twice never leaves an earlier player
        // running.
        destroy();

        this.mDevID = mDevID;

        mJumpFrame = false;
        mPrepareOK = false;

        // The port returned here is the handle for every later Player* call and for the renderer;
        // a return of 0 counts as invalid for isValidPort.
        mVideoPort = playSDK.PlayerCreate();
        Log.d(TAG, "AVPlayer.create: PlayerCreate() returned: " + mVideoPort);
        playSDK.PlayerSetPlayMode(getVideoPort(), 0);
        /* 设置同步播放时的回调 */
        playSDK.PlayerPlayJ(getVideoPort(), new AVPlaySDK.CBOnBitmap() {
            @Override
            public void onData(int width, int height) {
                // Runs from the player whenever a frame size is reported, resizing the renderer's
                // RGB buffer.
                play_glview.renderer.setRGBBuff(width, height);
                Log.d(TAG, "onData: width = " + width);
                Log.d(TAG, "onData: height = " + height);
            }
        }, new AVPlaySDK.CBOnAudioPlay() {
            @Override
            public void onData(byte[] data, int size, int chans, int bits, int sampleRate) {

            }
        });
        if (mydata != null) {
            /* 给Renderer赋值 */
            play_glview.renderer.mydata = mydata;
        } else {
            play_glview.renderer.mydata = null;
        }
        // The renderer draws from this port, and destroy resets it to INVALID_PORT before the
        // player is freed.
        play_glview.renderer.avHandle = mVideoPort;
        play_glview.startRender();

        // From here canDecode is true and onFrameData starts feeding the player.
        setPrepareOK(true);
    }

    public void destroy() {
        // The prepare flag is cleared first, so frames arriving during teardown are rejected by
        // canDecode.
        mPrepareOK = false;
        mJumpFrame = false;
        // 关闭对应的播放
        if (play_glview != null) {
            play_glview.renderer.clear();
            play_glview.renderer.avHandle = INVALID_PORT;
        }

        // Stop comes before destroy, and the port is reset so a second destroy does nothing.
        if (mVideoPort != INVALID_PORT) {
            playSDK.PlayerStopJ(mVideoPort);
            playSDK.PlayerDestroyJ(mVideoPort);
            mVideoPort = INVALID_PORT;
        }
    }

    public boolean isJumpFrame() {
        return mJumpFrame;
    }

    public void setJumpFrame(boolean jump) {
        mJumpFrame = jump;
    }

    public void setPrepareOK(boolean ok) {
        mPrepareOK = ok;
    }

    @Override
    public void onHeadFrame(int iVCodecID, int iACodecID,
                            int iSample, int iChannel, int sBits) {
        // Needs only a valid port, not mPrepareOK. A codec id of 0 skips that stream's
        // initialisation.
        if (!isValidPort())
            return;

        if (iVCodecID != 0)
            playSDK.PlayerVideoInit(getVideoPort(), iVCodecID, 0);

        if (iACodecID != 0)
            playSDK.PlayerAudioInit(getVideoPort(), iACodecID, iSample, sBits, iChannel);
    }

    @Override
    public void onFrameData(byte[] frameData, int len, int frameType, int frameFlag, long frameStamp) {
        if (!canDecode())
            return;

        // The frameType argument selects the path: 0 for video, 1 for audio. Any other value is
        // ignored.
        if (frameType == 0) {  // 播放视频
            // After a failed input, every frame is discarded until one arrives with frameFlag 1;
            // input then resumes from that frame.
            if (isJumpFrame() && frameFlag != 1) // 除过I帧，其他都丢弃
                return;

            while (true) {
                // frameFlag 1 is passed to the player as type 2, and any other flag as type 3.
                int iRet = playSDK.PlayerInputData(getVideoPort(), frameData, len, frameStamp,
                        (frameFlag == 1) ? 2 : 3);
                // Success ends the skip state set by an earlier failure.
                if (iRet == 0) { // normal
                    setJumpFrame(false);
                    break;

                } else if (isReplay && iRet == -1) { // 播放快慢控制
                    NetDevManager.msSleep(100);
                    if (!Thread.currentThread().isInterrupted())
                        continue;
                    break;
                }

                // Any other failure turns on frame skipping until the next frame with flag 1.
                setJumpFrame(true);
                break;
            }

        } else if (frameType == 1) { // 播放音频
            // Audio goes in as type 1. It is retried only for replay mode with -1, and every other
            // result is dropped without skipping later frames.
            while (true) {
                int iRet = playSDK.PlayerInputData(getVideoPort(), frameData,
                        len, frameStamp, 1);

                if (!(isReplay && iRet == -1)) // 播放快慢控制
                    break;

                NetDevManager.msSleep(100);
                if (Thread.currentThread().isInterrupted())
                    break;
            }

        }
    }
}
}
