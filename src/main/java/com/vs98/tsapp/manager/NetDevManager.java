/*
 * Keeps one connection per camera device, keyed by device ID, and translates between app calls and
 * binary device messages. A DevNode picks a transport from the form of its ID and logs in as soon
 * as the transport connects. After a successful login it asks for capabilities, and the capability
 * reply builds its AVChannel list; from then on onRead routes each reply by message code to the
 * download, upload and AI listeners, to per-node callbacks, or to the main-thread handler. Public
 * methods look up an online node in the map guarded by the read-write lock, then either send a
 * message directly or go through DevNode.pushCmd. initall must run before any node is added,
 * because it creates the map, the lock and the handler. Stream frames reach AVChannel.onAllStream,
 * which filters them by channel, stream and replay sequence, waits for a key frame and forwards
 * the data to the CBOnAVData callback.
 */
package com.vs98.tsapp.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.vs98.Structs.JavaStruct;
import com.vs98.Structs.StructUnpacker;
import com.vs98.tsapp.Utils.CommonUtils;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.vs98.tsapp.widget.PTZControl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NetDevManager {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile NetDevManager smNetDev = null;
	private static final String TAG = "sdkDemo.NetDevManager";
	/**
	 * Shared by all nodes and created only by initMsgHandler on the main thread; while it is null,
	 * every connect, error, config and talk notification is dropped.
	 */
	private static Handler mMsgHander = null;
	
	// 错误信息 和UI交互同步handler
	private static final int WHAT_ON_CFG = 101;  // msgType msgBody
	private static final int WHAT_ON_MSG_CONNECT = 201;  // devid succ
	private static final int WHAT_ON_MSG_ERR = 202;      // devid from err
	private static final int WHAT_ON_TALK_START = 301;
	private static final int WHAT_ON_TALK_STOP = 302;
	private static final int MSG_CMD_GK = 1014;
	/**
	 * Replay sequence byte shared by every device. replayStart sets it to a random value, a
	 * successful replay-start reply may replace it with the device's own value, and onStreamRead
	 * hands it to onAllStream to reject replay frames from other requests.
	 */
	public byte currSeq = 1;
	/**
	 * Listener singletons held here so that startDownload, startUpload and openOrCloseAi can
	 * install the caller's callback before sending a request.
	 */
	MyDownloadListener listener = MyDownloadListener.getInstance();
	MyUploadListener uploadListener = MyUploadListener.getInstance();
	AiListener aiListener = AiListener.getInstance();
	// 错误码定义
	public static final int ERR_QF_BASE = -2;
	public static final int ERR_QF_EXCEED_MAX_SESSION = -7;
	public static final int ERR_QF_ODM_DIFFERENT = -6;	
	public static final int ERR_QF_DEVICE_OFFLINE = -5;
	public static final int ERR_QF_USER_PASSWORD = -4;
	public static final int ERR_QF_NOT_FIND_DEV = -3;
	public static final int ERR_QF_UNKNOW = -1;
	public static final int ERR_QF_NO_ERROR = 0;
	
	// 命令类型定义
	private static final int DN_CMD_BASE_PAIR = 4096;
	private static final int DN_CMD_OPEN_AV = 1;
	private static final int DN_CMD_OPEN_TALK = 2;
	private static final int DN_CMD_CLOSE_AV = DN_CMD_BASE_PAIR + 1;
	private static final int DN_CMD_CLOSE_TALK = DN_CMD_BASE_PAIR + 2;
	private static final int DN_CMD_CONFIG_GET = 3;
	private static final int DN_CMD_CONFIG_SET = 4;
	private static final int DN_CMD_PTZ_CTRL = 5;
	private static final int DN_CMD_RELOGIN = 6;
	private static final int DN_CMD_HARTBEAT = 7;
	private static final int DN_CMD_RECORD_SEARCH = 8;
	private static final int DN_CMD_REPLAY_START = 9;
	private static final int DN_CMD_REPLAY_STOP = DN_CMD_BASE_PAIR + 9;
	private static final int DN_CMD_CONTROL_MSG = 11;  // 应答对允许同类消息;
	private static final int DN_CMD_CHANNEL_CONTROL_MSG = 12;  // 应答对允许同类消息; 可指定通道
	private static final int DN_CMD_ENCLOSURE_DATA = 15;  // 异常围栏数据

	private static final int REC_FILE_MAX_SEC = 3600; //回放文件最大有效值
	private static final int INVALID_SESSION_ID = -1;

	/**
	 * Calls arrive on the main thread, because they are posted through mMsgHander.
	 */
	public interface CBOnMessage {
		void onConnect(String devID, boolean succ);
		void onError(String devID, String from, int errCode);
	}
	
	public interface CBOnDevSearch {
		void onSearch(String name, String netID);
	}

	/**
	 * onHeadFrame is called each time the codec of a channel changes, before any frame of the new
	 * codec is passed to onFrameData.
	 */
	public interface CBOnAVData {
		//type: 0 视频 1 音频
		//jTimestampMs: 时间戳
		void onFrameData(byte[] frame, int size, int type, int flags, long jTimestampMs);
		void onHeadFrame(int videoCodec, int audioCodec, int sampleRate, int channels, int bits);
	}

	public interface CBOnCfgMsg {
		void onCfgMsg(String devID, int type, byte[] body);
	}
	
	public interface CBOnTalk {
		void onTalkStart(boolean succ);
		void onTalkStop();
	}
	
	public interface CBOnDevChange {
		void onAdd(String devID);
		void onDel(String devID);
	}

	public interface CBRemoteFileSearch {
		void onFetch(ArrayList<CppStruct.SAvEvent> events);
		void onEnd();
	}
	/**
	 * Receives the parsed alarm-rect reply together with the 64 points that follow it in the
	 * message.
	 */
	public interface CBEnclosure {
		void onEnclosure(CppStruct.SMsgGetAlarmRectResp alarmRectResp, CppStruct.Point[] points);
	}
	/**
	 * The code passed in is 0 when the device rejects a replay start, 1 when replay reaches its
	 * end, and 2 when a replay start succeeds.
	 */
	public interface CBPlayState {
		void onError(int err);
	}
	
	/**
	 * Also tries to create the handler; the config callback fires only if the handler was first
	 * created on the main thread.
	 */
	public void setConfigCB(CBOnCfgMsg cb) {
		initMsgHandler();
		onCfgMsg = cb;
	}
	public void setMessageCB(CBOnMessage cb) {
		initMsgHandler();
		onMessage = cb;
	}
	/**
	 * No handler is involved here: onAdd and onDel run directly on whichever thread calls addDev
	 * or delDev.
	 */
	public void setDevChangeCB(CBOnDevChange cb) {
		onDevChange = cb;
	}
	
	/**
	 * Argument block for DevNode.pushCmd. For commands that forward a message, param1 is the
	 * Integer message code and param2 the byte[] body. For OPEN_AV, param1 is the Integer stream
	 * type and param2 the CBPlayState. channelNo selects the AVChannel for stream commands and
	 * defaults to 0.
	 */
	public static class DNCmd {
		public int cmdCode;
		public int channelNo;
		public Object param1;
		public Object param2;
		
		public DNCmd(int _cmdCode) {
			cmdCode = _cmdCode;
			param1 = null;
			param2 = null;
		}
		public DNCmd(int _cmdCode, int _channelNo) {
			cmdCode = _cmdCode;
			channelNo = _channelNo;
			param1 = null;
			param2 = null;
		}
		public DNCmd(int _cmdCode, Object _param1, Object _param2) {
			cmdCode = _cmdCode;
			param1 = _param1;
			param2 = _param2;
		}
		public DNCmd(int _cmdCode, int _channelNo, Object _param1, Object _param2) {
			cmdCode = _cmdCode;
			channelNo = _channelNo;
			param1 = _param1;
			param2 = _param2;
		}
	}
	private CBOnMessage onMessage;
	private CBOnCfgMsg onCfgMsg;
	private CBOnDevChange onDevChange;
	private Object mEvent;

	/**
	 * Device ID to node. It is null until initall, and most accessors read or write it under
	 * mLocker.
	 */
	private Map<String, DevNode> mMapDev;
	private ReentrantReadWriteLock mLocker;


	/**
	 * Holds an RDT transfer handle with its source and destination paths. upload and download only
	 * close any previous transfer and record the paths; they open nothing themselves.
	 */
	public static class RDTChannel {
		private DevNode owner;
		private static final int TUTK_RTD_MAX_CLIENT_NUM = 4;  // 最多4路
		private static final int TUTK_RDT_CREATE_TIMEOUT = 10000;
		private static final int TUTK_RDT_PACKET_MAX_DATA_SIZE = 1280;
		private static final int TUTK_RDT_MAX_READ_SD_SIZE = TUTK_RDT_PACKET_MAX_DATA_SIZE * 4;
		private static final int INVALID_VALUE = -1;

		private int mRdtHandle = INVALID_VALUE;
		private int mIOChnlID;
		private boolean mIsDone;
		private boolean mIsAbort;
		private int mProgress;

		private String mSrcFile = "";
		private String mDstFile = "";

		public RDTChannel(DevNode _owner, int _IOChnlID) {
			owner = _owner;
			mIOChnlID = _IOChnlID;
		}

		public boolean IsDone(){ return mIsDone; }
		public boolean IsAbort() { return mIsAbort; }
		public int getProgress(){ return mProgress; }

		public void upload(String srcFile, String dstFile) {
			close();
			mSrcFile = srcFile;
			mDstFile = dstFile;
		}
		public void download(String srcFile, String dstFile) {
			close();
			mSrcFile = srcFile;
			mDstFile = dstFile;
		}
		
		public void close() {
			// The handle is copied and the field reset before Abort and Destroy, so a second close
			// finds INVALID_VALUE and never destroys the same handle twice. mIsAbort and mProgress
			// change even when no handle is open.
			final int rdtHadnle = mRdtHandle;
			mIsAbort = true;
			mProgress = 0;
			if(rdtHadnle != INVALID_VALUE) {
				mRdtHandle = INVALID_VALUE;
				RDTAPIs.RDT_Abort(rdtHadnle);
				RDTAPIs.RDT_Destroy(rdtHadnle);
			}
		}

		// 返回true时，可认为文件传输通道已撕毁
		public boolean isNotAcceptErr(int err) {
			if(err == -23
					|| err == -22
					|| err == -10016
					|| err == -10006
					|| err == -10011
					|| err == -10010
					|| err == -10009) {

				return true;
			}
			return false;
		}

	}

	/**
	 * State for one camera channel. Its index in chnlList equals its channel number, and the codec
	 * and key-frame state here is reset whenever live or replay streaming starts.
	 */
	public static class AVChannel {
		private DevNode owner;
		private int channelNo;
		private int streamType;
		private boolean isTalk;

		private boolean mOpenStream;

		/**
		 * While true, video frames are dropped until a key frame arrives. Audio frames are dropped
		 * too, because only a video key frame clears this flag.
		 */
		private boolean mJumpToIFrame = true;
		private int mACodecID;
		private int mVCodecID;
		private long recvBytes;
		public CBOnAVData onAVData = null;
		private long recvCountTime;

		private boolean replayPause;
		private long seekReplayTime;
		
		public int getChannelNo() {
			return channelNo;
		}
		public CBPlayState onPlayState;

		public AVChannel(DevNode _owner, int index) {
			channelNo = index;
			owner = _owner;
			streamType = 0;
			isTalk = false;

			recvBytes = 0;
			recvCountTime = 0;
		}

		/**
		 * Closes any stream this channel has open, resets the codec, key-frame and byte-count
		 * state, then sends message 511 with the channel, stream number and audio flag.
		 * mOpenStream is set only when that send succeeds, so after a failed open stopAVDataDeal
		 * does nothing.
		 */
		public boolean startAVDataDeal(int type) {
			stopAVDataDeal();

			streamType = type;
			mJumpToIFrame = true;  // 先等待关键帧
			mACodecID = 0;
			mVCodecID = 0;
			recvBytes = 0;
			recvCountTime = System.currentTimeMillis();

			CppStruct.SMsgAVIoctrlAVStream avIoctrlAVStream = new CppStruct.SMsgAVIoctrlAVStream();
			avIoctrlAVStream.channel = getChannelNo();
			avIoctrlAVStream.streamNo = (byte) streamType;
			avIoctrlAVStream.sendAudio = (byte) (owner.isSuppAudio()?1:0);
			Log.d(TAG, "startAVDataDeal: channel = " + avIoctrlAVStream.channel);
			Log.d(TAG, "startAVDataDeal: streamNo = " + avIoctrlAVStream.streamNo);
			Log.d(TAG, "startAVDataDeal: sendAudio = " + avIoctrlAVStream.sendAudio);
			Log.d(TAG, "startAVDataDeal: (avIoctrlAVStream).length = " + (CppStruct.toBuffer(avIoctrlAVStream)).length);

			if (!owner.mNetDev.sendData(511, 0, CppStruct.toBuffer(avIoctrlAVStream))) {
				if(isTalk) isTalk = false;
				return false;
			}

			mOpenStream = true;

			return true;
		}

		/**
		 * Does nothing unless a stream is open. It sends message 767 carrying the same channel,
		 * stream and audio fields as the open request, so the device can match the two.
		 */
		public void stopAVDataDeal() {
			if(!mOpenStream)
				return;
			
			CppStruct.SMsgAVIoctrlAVStream avIoctrlAVStream = new CppStruct.SMsgAVIoctrlAVStream();
			avIoctrlAVStream.channel = getChannelNo();
			avIoctrlAVStream.streamNo = (byte) streamType;
			avIoctrlAVStream.sendAudio = (byte) (owner.isSuppAudio()?1:0);
			owner.mNetDev.sendData(767, 0, CppStruct.toBuffer(avIoctrlAVStream));

			Log.d(TAG, ": 调用了stopAVDataDeal this.getChannelNo() = " + getChannelNo());
			Log.d(TAG, ": 调用了stopAVDataDeal this.streamNo() = " + streamType);
			Log.d(TAG, ": 调用了stopAVDataDeal (this.owner.isSuppAudio() ? 1 : 0) = " + (owner.isSuppAudio()?1:0));

			mOpenStream = false;
			return;
		}

		/**
		 * Returns kilobytes per second with two decimals, computed in hundredths. For 512000 bytes
		 * over 2000 ms: 512000*100*1000/2000/1024 = 25000, giving 250.00, and the window then
		 * restarts. Under one second no time division is done and nothing is reset; 51200 bytes
		 * gives 50.00.
		 */
		public float getAVBps() {
			final long nowTime = System.currentTimeMillis();
			final long dTime = nowTime - recvCountTime;

			int bps;
			if(dTime >= 1000) {
				bps = (int)(recvBytes * 100 * 1000 / dTime / 1024);
				recvCountTime = nowTime;
				recvBytes = 0;
			} else {
				bps = (int)(recvBytes * 100 / 1024);
			}

			return (float)bps / 100;
		}

		/**
		 * buffer holds the FrameInfo header and frame holds the payload. Per the code's own note,
		 * msgType 16 is the live stream and 17 is replay, and each is checked against different
		 * fields before a frame is accepted.
		 */
		public void onAllStream(int strmID, byte[] buffer, int bufSize, byte[] frame, int frameSize, int msgType, byte seq) {
			
			CppStruct.FrameInfo info = CppStruct.fromBuffer(buffer, CppStruct.FrameInfo.class);

			if(info == null)
				return;
			
			//校验适配 实时流/回放流 的目标通道和码流
			if(msgType == 16) {
				if(info.cam_index != getChannelNo()
						|| onAVData == null
						|| info.strm_id != streamType) {
					return;
				}
			} else if(msgType == 17) {
				if(onAVData == null || onPlayState == null) {
					return;
				}
				//回放时 seq字段和请求时对比
				if(info.onlineNum != 0 && seq != info.onlineNum) {
					return;
				}
			}
			recvBytes+=frameSize;
			// Codec ids up to HEVC count as video; everything above is treated as audio.
			if(info.codec_id <= CppStruct.ENUM_CODECID.MEDIA_CODEC_VIDEO_HEVC) {
				// 视频处理
				if(mVCodecID != info.codec_id) {
					mVCodecID = info.codec_id;
					switch(info.codec_id) {
					case CppStruct.ENUM_CODECID.MEDIA_CODEC_VIDEO_H264:
						onAVData.onHeadFrame(28, 0, 0, 0, 0);
						break;
					case CppStruct.ENUM_CODECID.MEDIA_CODEC_VIDEO_HEVC:
						onAVData.onHeadFrame(29, 0, 0, 0, 0);
						break;
					}
					mJumpToIFrame = true;
				}

				if(mJumpToIFrame) {
					// The low two bits of flags hold the frame type.
					if((info.flags & 3) != CppStruct.ENUM_FRAMEFLAG.IPC_FRAME_FLAG_IFRAME)
						return;

					mJumpToIFrame = false;
				}

				if((info.flags & 3) == CppStruct.ENUM_FRAMEFLAG.IPC_FRAME_FLAG_IFRAME) {
					// 关键帧 头512字节异或0x73
					for(int i = 0; i < 512; i++) {
						// The XOR runs in place on the caller's array and stops at frameSize, so a
						// 300-byte key frame has all 300 bytes changed.
						if(i >= frameSize)
							break;
						frame[i] ^= 0x73;
					}
				}

			} else {
				// 音频相关
				if(mACodecID != info.codec_id) {
					// The audio header is sent once per codec change. flags carries the layout:
					// bit 0 set means stereo, bit 1 set means 16-bit, and the bits from 2 upward
					// index the sample rate, with any unlisted index falling back to 8000.
					// openTalk's flags value of 2 reads as mono, 16-bit, rate index 0.
					mACodecID = info.codec_id;

					int audioCodec = 0;
					switch (info.codec_id)
					{
						case CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_PCM:
							audioCodec = 983040;
							break;
						case CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_G726:
							audioCodec = 983043;
							break;
						case CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_AAC:
							audioCodec = 983044;
							break;
						case CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_G711U:
							audioCodec = 983045;
							break;
						case CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_G711A:
							audioCodec = 983042;
							break;
						default:
							break;
					}
					int channels = (info.flags & 1) == 1 ? 2 : 1;
					int bits = ((info.flags >> 1) & 1) == 1 ? 16 : 8;

					int sample = info.flags >> 2;
					switch(sample) {
					case CppStruct.ENUM_AUDIO_SAMPLERATE.AUDIO_SAMPLE_8K: sample = 8000; break;
					case CppStruct.ENUM_AUDIO_SAMPLERATE.AUDIO_SAMPLE_16K: sample = 16000; break;
					case CppStruct.ENUM_AUDIO_SAMPLERATE.AUDIO_SAMPLE_24K: sample = 24000; break;
					case CppStruct.ENUM_AUDIO_SAMPLERATE.AUDIO_SAMPLE_32K: sample = 32000; break;
					case CppStruct.ENUM_AUDIO_SAMPLERATE.AUDIO_SAMPLE_44K: sample = 44100; break;
					case CppStruct.ENUM_AUDIO_SAMPLERATE.AUDIO_SAMPLE_48K: sample = 48000; break;
					default:sample = 8000; break;
					}
					onAVData.onHeadFrame(0, audioCodec, sample, channels, bits);
				}

			}


			if(mJumpToIFrame)
				return;

			// Live frames use the unsigned 32-bit timestamp. Replay frames put utctime in the high
			// 32 bits and timestamp in the low 32 bits, so utctime 1 and timestamp 5 give
			// 4294967301. Any other msgType yields 0.
			long timestamp = 0;
			if(msgType == 16) {
				timestamp = toUnsignedInt(info.timestamp);
			} else if(msgType == 17) {
				timestamp = (toUnsignedInt(info.utctime))
						<< 32 | toUnsignedInt(info.timestamp);
			}

			// The third argument is 0 for video and 1 for audio; the fourth is 1 only for key
			// frames.
			onAVData.onFrameData(frame, frameSize, info.codec_id <= CppStruct.ENUM_CODECID.MEDIA_CODEC_VIDEO_HEVC ? 0 : 1,
					(info.flags & 3) == CppStruct.ENUM_FRAMEFLAG.IPC_FRAME_FLAG_IFRAME ? 1 : 0, timestamp);
		}
	}

	/**
	 * A stored device entry joined to its transport. It receives connect, read and stream events
	 * from NetDev and owns the channel list, the capability reply and the per-request callbacks.
	 */
	public static class DevNode extends DevItem implements NetDev.CBNetEvent {

		/**
		 * Values returned by parse_net, which choose the NetDev subclass in the constructor.
		 */
		public final class NetType {
			public static final int DNT_UNKNOW = 0;
			public static final int DNT_VSS = 1;  // 私有p2p 地址
			public static final int DNT_P2P_SY = 2;  // 私有p2p 口令
			public static final int DNT_P2P_TUTK = 3;  // TUTK p2p
		}

		/**
		 * Collects downloaded file chunks until a chunk arrives with the end flag.
		 */
		ByteArrayOutputStream buffer =new ByteArrayOutputStream();

		private NetDevManager mManager = NetDevManager.getInstance();
		private NetDev mNetDev;
		/**
		 * Null until the capability reply is parsed. The isSupp checks report no support while it
		 * is null.
		 */
		private CppStruct.SMsgAVIoctrlGetCapacityResp mCapacityResp;
		/**
		 * Only ever grows; a later capability reply adds the missing channels and keeps the
		 * existing ones.
		 */
		private final ArrayList<AVChannel> chnlList = new ArrayList<AVChannel>();
		private boolean isPreview;
		public void setPreview(boolean preview) {
			this.isPreview = preview;
		}
		private boolean isOnline = false;
		private int lastErrCode;
		
		private CBOnTalk onTalk;
		private CBRemoteFileSearch onFileSearch;
		private CBRemoteFileSearch onDateList;
		private CBEnclosure onEnclosure;
		/**
		 * Weak reference set by replayStart and cleared by replayStop. The replay-control reply
		 * handler resolves it to reach the channel's CBPlayState.
		 */
		private WeakReference<AVChannel> replayChannel;
		/**
		 * Set by startUpload and read once the device accepts the upload.
		 */
		private String uploadPath;

		public RDTChannel createRDT(int chnl) {
			return null;
		}
		/**
		 * Copies the item's fields, then picks a transport from the form of the ID and starts
		 * connecting at once with this node as the event callback. An ID of unknown form leaves
		 * mNetDev null, so no connection is ever made.
		 */
		public DevNode(DevItem _item) {
			setDevItem(_item);

			int net_type = parse_net(_item.getDevID());
			Log.d(TAG, "DevNode: net_type = " + net_type);
			if (net_type == NetType.DNT_P2P_TUTK) {
				mNetDev = new NetDevTutk();
				mNetDev.connect(_item.getDevID(), 0, true, this);
			} else if (net_type == NetType.DNT_P2P_SY) {
				mNetDev = new NetDevSy();
				mNetDev.connect(_item.getDevID(), 0, true, this);
			} else if (net_type == NetType.DNT_VSS) {
				String strIp;
				// The ID splits at its last colon. An ID ending in ":9000" connects to the text
				// before that colon on port 9000; without any colon the whole ID is the host and
				// port 9800 is used. A non-numeric port makes parseInt throw.
				int port = 9800;
				int idx = _item.getDevID().lastIndexOf(':');
				mNetDev = new NetDevTcp();
				if(idx == -1) {
					strIp = _item.getDevID();
				} else {
					strIp = _item.getDevID().substring(0, idx);
					port = Integer.parseInt(_item.getDevID().substring(idx+1));
				}
				mNetDev.connect(strIp, port, true, this);
			} else {
				mNetDev = null;
			}

		}

		/**
		 * Any 20-character ID is TUTK, whatever it contains. Otherwise the ID is scanned left to
		 * right: a second '-' means SY, and a ':' or '.' met before that means VSS. "AB-CD-EF" is
		 * SY at its second dash, while "a.b-c-d" is VSS because the dot comes first. A null ID
		 * throws.
		 */
		static public int parse_net(String devID) {
			if(devID.length() == 20) {
				// 20位 Tutk ID
				return NetType.DNT_P2P_TUTK;
			} else {
				//查口令中包含-符号 && 出现2次
				int linkCount = 0;
				for(int i = 0; i < devID.length(); i++) {
					if(devID.charAt(i) == '-') {
						if(++linkCount == 2) {
							return NetType.DNT_P2P_SY;
						}
					} else if(devID.charAt(i) == ':' || devID.charAt(i) == '.') {
						// 是IP地址
						return NetType.DNT_VSS;
					}
				}
			}
			return NetType.DNT_UNKNOW;
		}

		/**
		 * Returns null for an index at or past the channel count, which includes every index
		 * before the capability reply fills the list.
		 */
		AVChannel getAVChannel(int idx) {
			if(idx >= chnlList.size())
				return null;
			
			return chnlList.get(idx);
		}

		/**
		 * Copies only the stored fields; connection, channel and capability state are left as they
		 * are.
		 */
		private void setDevItem(DevItem item) {
			setId(item.getId());
			setDevID(item.getDevID());
			setUser(item.getUser());
			setPass(item.getPass());
			setDevName(item.getDevName());
		}
		public boolean isPreview() {
			return isPreview;
		}
		public boolean isLoginFail() {
			Log.d(TAG, "isLoginFail: lastErrCode = " + lastErrCode);
			return lastErrCode == ERR_QF_USER_PASSWORD;
		}
		public int getLastErrCode() {
			return lastErrCode;
		}
		public void setLastErrCode(int value) {
			lastErrCode = value;
		}
		public boolean isOnline() {
			return isOnline;
		}
		/**
		 * Ready means logged in and the capability reply shows odmID 0.
		 */
		public boolean isReady() { return isOnline && isValidDevice(); }
		/**
		 * Setting either value also clears the last error, so the next error of any kind is
		 * reported again by sendErrToHandler.
		 */
		public void setOnline(boolean value) {
			isOnline = value;
			lastErrCode = ERR_QF_NO_ERROR;
		}
		/**
		 * Before the capability reply this returns false; devType 3 counts as supporting audio;
		 * otherwise the device's own flag decides. isSuppChat and isSuppPTZ follow the same
		 * pattern.
		 */
		public boolean isSuppAudio() {
			if(mCapacityResp == null)
				return false;

			// devType 为 3 时视为支持
			if (mCapacityResp.devType == 3)
				return true;

			return mCapacityResp.suportAudioIn != 0;
		}
		public boolean isSuppChat() {
			if(mCapacityResp == null)
				return false;

			// devType 为 3 时视为支持
			if (mCapacityResp.devType == 3)
				return true;

			return mCapacityResp.suportAudioOut != 0;
		}
		public boolean isSuppPTZ() {
			if(mCapacityResp == null)
				return false;

			// devType 为 3 时视为支持
			if (mCapacityResp.devType == 3)
				return true;

			return mCapacityResp.suportPTZ != 0;
		}

		public boolean isSuppScene() {
			// isSuppPTZ returns false when mCapacityResp is null, so the field read below is only
			// reached with a reply present.
			if(!isSuppPTZ())
				return false;

			return mCapacityResp.devType >= 3;
		}
		// 是否支持AI
		public boolean isSuppAI() {
			if (mCapacityResp == null)
				return false;
			return mCapacityResp.devType == 6;
		}
		public boolean isSuppLight() {
			// The null check has to come first, because isSuppLightCtl reads mCapacityResp without
			// checking it.
			if(mCapacityResp == null)
				return false;

			return isSuppLightCtl() && mCapacityResp.panoramaMode == 2;
		}
		
		public boolean isSuppEnclosure() {
			if(mCapacityResp == null)
				return false;

			// True for either of two fixed manufacture values, or when bit 0 of supportAIAlarm is
			// set.
			return mCapacityResp.manufacture == 1685286009 ||
					mCapacityResp.manufacture == 1398429505 ||
					(mCapacityResp.supportAIAlarm & 1) == 1;
		}
		// 是否支持可调节灯光
		public boolean isSuppLightCtl() {
			// Expects the capability reply to be present, since it reads mCapacityResp directly;
			// isPanorama is false before that reply, so only the null check in the caller avoids a
			// failure here.
			return !isPanorama() && mCapacityResp.panoramaMode != 0;
		}
		// 是否全景机
		public boolean isPanorama() {
			if (mCapacityResp == null)
				return false;

			return mCapacityResp.devType == 2;
		}
		// 全景机类型
		public int panoramaMode() {
			// Returns 0 before the capability reply, -1 for a device that isn't devType 2, and
			// otherwise the reported mode.
			if(mCapacityResp == null)
				return 0;
			if(mCapacityResp.devType != 2)
				return -1;

			return mCapacityResp.panoramaMode;
		}

		/**
		 * Once a reply exists, isDiffODM and isValidDevice are exact opposites; before it, both
		 * return false.
		 */
		private boolean isDiffODM() {
			return mCapacityResp != null && mCapacityResp.odmID != 0;
		}
		public boolean isValidDevice() {
			return mCapacityResp != null && mCapacityResp.odmID == 0;
		}
		public CppStruct.SMsgAVIoctrlGetCapacityResp getmCapacityResp() {
			return mCapacityResp;
		}

		/**
		 * Runs the command at once on the caller's thread; there is no queue. An offline node
		 * rejects every command except RELOGIN and returns false. Every other path returns true,
		 * whether or not the send worked.
		 */
		public boolean pushCmd(DNCmd cmd) {
			// 非登陆状态 命令都过滤掉
			if(!isOnline() && cmd.cmdCode != DN_CMD_RELOGIN)
				return false;

			// 数据流类型通道不做处理 直接放过
			switch(cmd.cmdCode) {
				// These commands forward param1 as the message code and param2 as the body
				// unchanged. RECORD_SEARCH serves both the file search and the date list, which
				// differ only in the code they pass.
				case DN_CMD_CONFIG_GET:
				case DN_CMD_CONFIG_SET:
				case DN_CMD_PTZ_CTRL:
				case DN_CMD_RECORD_SEARCH:
				case DN_CMD_REPLAY_START:
				case DN_CMD_CONTROL_MSG:
				case DN_CMD_ENCLOSURE_DATA:  // 异常围栏数据
				{
					mNetDev.sendData((Integer) cmd.param1, 0, (byte[]) cmd.param2);
				}
				return true;
				case DN_CMD_RELOGIN:
				{
					Log.d(TAG, "重新登陆: ");
					startLogin(getUser(), getPass(), mNetDev);
				}
				return true;
				case DN_CMD_HARTBEAT:
				{
					CppStruct.SMsgAVIoctrlHeartbeatReq heartbeatReq = new CppStruct.SMsgAVIoctrlHeartbeatReq();
					// The millisecond clock is cut to its low 32 bits to fit the int field.
					heartbeatReq.timeStamp = (int) System.currentTimeMillis();
					mNetDev.sendData(2192, 0, CppStruct.toBuffer(heartbeatReq));
				}
				return true;
				default:{
					// Stream commands need an existing channel. An unknown channel is skipped
					// silently and still reports true.
					AVChannel ch = getAVChannel(cmd.channelNo);
					if(ch == null) {
						return true;
					}
					// 流程类数据处理
					switch(cmd.cmdCode) {
						case DN_CMD_OPEN_AV:
							ch.onPlayState = (CBPlayState) cmd.param2;
							ch.startAVDataDeal((Integer) cmd.param1);
							Log.d(TAG, "(Integer) cmd.param1 DN_CMD_OPEN_AV = : " + cmd.param1);
							break;
						case DN_CMD_OPEN_TALK:
							if(!ch.isTalk) {
								// Talk always opens on channel 0, whatever channel the command
								// names.
								openTalk(getAVChannel(0));
							}
							break;
						case DN_CMD_CLOSE_AV:
							ch.onPlayState = null;
							ch.stopAVDataDeal();
							break;
						case DN_CMD_CLOSE_TALK:  // 关闭对讲
						{
							// The stop notice is posted before message 849 is sent with no body,
							// so the UI hears of the stop even if the send fails.
							Intent intent = new Intent();
							sendMsgToHandler(WHAT_ON_TALK_STOP, ch.owner.getDevID(), intent);
							mNetDev.sendData(849, 0, null);
							ch.isTalk = false;
						}
							break;
						case DN_CMD_CHANNEL_CONTROL_MSG: {
							mNetDev.sendData((Integer) cmd.param1, 0, (byte[]) cmd.param2);
						}
							break;
					}
				} return true;
			}
		}

		private void openTalk(AVChannel ch) {
			// Sends message 848: the AV stream request followed by a FrameInfo that announces
			// G711A with flags 2, which is mono and 16-bit under the layout onAllStream reads.
			// Talk start is then posted as successful and isTalk set, without checking the send
			// result.
			CppStruct.SMsgAVIoctrlAVStream avIoctrlAVStream = new CppStruct.SMsgAVIoctrlAVStream();
			CppStruct.FrameInfo info = new CppStruct.FrameInfo();
			info.codec_id = CppStruct.ENUM_CODECID.MEDIA_CODEC_AUDIO_G711A;
			info.flags = (1<<1);
			avIoctrlAVStream.channel = ch.getChannelNo();
			avIoctrlAVStream.streamNo = (byte) ch.streamType;
			avIoctrlAVStream.sendAudio = 1;
			byte[] sendData = mergeData(CppStruct.toBuffer(avIoctrlAVStream), CppStruct.toBuffer(info));


			mNetDev.sendData(848, 0, sendData);

			Intent intent = new Intent();
			sendMsgToHandler(WHAT_ON_TALK_START, ch.owner.getDevID(), intent);
			ch.isTalk = true;
		}

		public String getSessionInfo() {
			return mNetDev.getConnectInfo();
		}
		
		private void sendTalkData(byte[] data) {
			// Sends the raw audio bytes as message 18 with no check that talk is open.
			mNetDev.sendData(18, 0, data);
		}

		/**
		 * AES 加密
		 *
		 * @param data
		 *            byte[] 待加密的内容
		 * @param key
		 *            byte[] 加密的秘钥
		 * @param cipherTransformation
		 *            加密算法
		 * @param iv
		 *            初始向量，为null时不使用
		 * @return 加密之后的字节数组，失败时为null
		 */
		public static byte[] aesEncrypt(byte[] data, byte[] key, String cipherTransformation, byte[] iv) {
			// Any failure is caught and turns into null. Under a NoPadding transformation, for
			// example, a data length that isn't a multiple of the 16-byte AES block fails at
			// doFinal.
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			try {
				Cipher cipher = Cipher.getInstance(cipherTransformation);
				// 初始化密码器（加密模式）
				if (iv != null) {
					cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
				} else {
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				}
				return cipher.doFinal(data);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onConnect(String id, int remoteVer) {
			Log.d(TAG, "onConnect 登录: ");
			startLogin(getUser(), getPass(), mNetDev);
		}
		/**
		 * Does nothing without a transport or unless its send and run flags are both set. The
		 * login struct is serialised, AES-encrypted in ECB mode without padding using the key
		 * below, and sent as message 496; the result comes back as message 497 in onRead.
		 */
		private void startLogin(String user, String pass, NetDev netDev) {
			if (netDev == null) {
				Log.d(TAG, "startLogin: netDev为空 DevID填写错误");
				return;
			}
			Log.d(TAG, "!mSndRun || !mRun: " + (!netDev.mSndRun || !netDev.mRun));
			if(!netDev.mSndRun || !netDev.mRun)
				return;

			CppStruct.VSMsgLoginReq vsMsgLoginReq = new CppStruct.VSMsgLoginReq();
			vsMsgLoginReq.setUser(user);
			vsMsgLoginReq.setPass(pass);


			byte[] aesKey = "PLACEHOLDER_KEY_".getBytes();
			String cipher = "AES/ECB/NOPadding";
			byte[] encrypt = aesEncrypt(CppStruct.toBuffer(vsMsgLoginReq), aesKey, cipher, null);
			netDev.sendData(496, 0, encrypt);

		}


		@Override
		public void onDisconnect() {
			Intent intent = new Intent();
			intent.putExtra("succ", false);
			isOnline = false;
			sendMsgToHandler(WHAT_ON_MSG_CONNECT, getDevID(), intent);


		}

		@Override
		public void onRead(int msgcode, int msgcode1, byte[] _buf, int length) {
			Log.d(TAG, "msg_code = : " + Integer.toHexString(msgcode));
			switch(msgcode) {
			// A result of 0 marks the node online, clears the error and requests capabilities with
			// message 2176, whose reply is handled under 2177. A result of -100 marks it offline
			// with a password error, posted straight to the handler. Any other result changes
			// nothing.
			case 497:
			{
				CppStruct.VSMsgGeneralResp loginResp = CppStruct.fromBuffer(_buf, CppStruct.VSMsgGeneralResp.class);
				if(loginResp == null) {
					Log.e(TAG, "run: resp is empty");
					return;
				}
				if (loginResp.retsult == 0) {
					isOnline = true;
					setLastErrCode(ERR_QF_NO_ERROR);
					//登录成功之后 发送性能请求
					mNetDev.sendData(2176, 0, null);

				} else if(loginResp.retsult == -100) {
					isOnline = false;
					setLastErrCode(ERR_QF_USER_PASSWORD);
					Intent intent = new Intent();
					Message message = Message.obtain();
					intent.putExtra("devID", getDevID());
					intent.putExtra("from", "");
					message.arg1 = ERR_QF_USER_PASSWORD;
					message.what = WHAT_ON_MSG_ERR;
					message.obj = intent;
					mMsgHander.sendMessage(message);
				}
			}
			return;
			// Stores the file size and id in the download listener. Later data chunks use the size
			// for progress, and the final transfer result is matched against the id.
			case 2209:
			{
				Log.d(TAG, "下载文件响应:data_size " + length);
				CppStruct.VSMsgDownloadFileResp vsMsgDownloadFileResp = CppStruct.fromBuffer(_buf, CppStruct.VSMsgDownloadFileResp.class);

				if (vsMsgDownloadFileResp == null) {
					MyDownloadListener.getInstance().onDownloadFinished(false,"VSMsgDownloadFileResp = null");
					break;
				}
				MyDownloadListener.getInstance().setFileSize(vsMsgDownloadFileResp.fileSize);
				MyDownloadListener.getInstance().setFileId(vsMsgDownloadFileResp.file_id);


				Log.d(TAG, "vsMsgDownloadFileResp.fileSize = : " + MyDownloadListener.getInstance().getFileSize());
				Log.d(TAG, "vsMsgDownloadFileResp.result = : " + vsMsgDownloadFileResp.result);
				Log.d(TAG, "vsMsgDownloadFileResp.file_id = : " + vsMsgDownloadFileResp.file_id);
				MyDownloadListener.getInstance().onDownloadStart(true, "file size = " + length);

			}
			break;
			case 2233:
			{
				// The result is matched by file id, first against the upload listener and then the
				// download listener. An id that matches neither is ignored.
				CppStruct.VSMsgFileTransmitResp transmitResp = CppStruct.fromBuffer(_buf, CppStruct.VSMsgFileTransmitResp.class);
				if(transmitResp != null) {
					int res = transmitResp.result;
					long fileId = transmitResp.file_id;
					Log.d(TAG, "transmitResp.res : " + res);
					Log.d(TAG, "transmitResp.fid : " + fileId);
					if (fileId == MyUploadListener.getInstance().getFileId()) {
						Log.d(TAG, "UploadListener : ");
						if (res == 0) {
							MyUploadListener.getInstance().onUploadFinished(true,"result = " + res + ", file id = " + fileId + ", upload successful !");
						} else {
							MyUploadListener.getInstance().onUploadFinished(false,"result = " + res + ", file id = " + fileId + ", upload failed !");
						}
					} else if (fileId == MyDownloadListener.getInstance().getFileId()) {
						Log.d(TAG, "DownloadListener : ");
						if (res == 0) {
							MyDownloadListener.getInstance().onDownloadFinished(true,"result = " + res + ", file id = " + fileId + ", download successful !");
						} else {
							MyDownloadListener.getInstance().onDownloadFinished(false,"result = " + res + ", file id = " + fileId + ", download failed !");
						}
					}
				}
			}
			break;
			case 2232: {
				//下载的文件数据
				try {
					Log.d(TAG, "下载文件数据返回:data_size " + length);
					// Each chunk is a VSMsgFileTransmit header followed by data. The header length
					// is found by serialising the parsed header again, so with a length of 4120
					// and a 24-byte header, 4096 bytes would be appended.
					CppStruct.VSMsgFileTransmit vsMsgFileTransmit = CppStruct.fromBuffer(_buf, CppStruct.VSMsgFileTransmit.class);
					if (vsMsgFileTransmit != null) {
						int headLen = CppStruct.toBuffer(vsMsgFileTransmit).length;
						byte[] readBuf = new byte[length - headLen];
						System.arraycopy(_buf, headLen, readBuf, 0, readBuf.length);
						appendDownloadData(readBuf, vsMsgFileTransmit.flag_end);
					} else {
						MyDownloadListener.getInstance().onDownloadFinished(false, "vsMsgFileTransmit = null");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
			case 2211:
			{
				try {
					// Upload start is reported before the reply is parsed. On success the file id
					// is recorded and the whole file is sent synchronously on this callback's
					// thread; finished is then reported once all data is sent, and again later
					// when the transfer result arrives.
					MyUploadListener.getInstance().onUploadStart(true, "upload start");

					Log.d(TAG, ":  data_size = " + length);
					CppStruct.VSMsgUploadFileResp vsMsgUploadFileResp = CppStruct.fromBuffer(_buf, CppStruct.VSMsgUploadFileResp.class);
					if (vsMsgUploadFileResp != null) {
						MyUploadListener.getInstance().setFileId(vsMsgUploadFileResp.file_id);
						Log.d(TAG, "vsMsgUploadFileResp.file_id: " + vsMsgUploadFileResp.file_id);
						Log.d(TAG, "vsMsgUploadFileResp.result: " + vsMsgUploadFileResp.result);
						split_send_file(uploadPath, mNetDev, vsMsgUploadFileResp.file_id);
						MyUploadListener.getInstance().onUploadFinished(true, "send data finished");
					} else {
						Log.d(TAG, "vsMsgUploadFileResp == null ");
						MyUploadListener.getInstance().onUploadFinished(false, "err = vsMsgUploadFileResp = null");
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					MyUploadListener.getInstance().onUploadFinished(false, "send data err = " + e.getMessage());
				}
			}
			break;

			case 2237:
			{
				// Reply to the AI subscribe request; it is reported to AiListener as started or
				// failed.
				CppStruct.VSMsgGeneralResp vsMsgGeneralResp = CppStruct.fromBuffer(_buf, CppStruct.VSMsgGeneralResp.class);
				if (vsMsgGeneralResp != null) {
					Log.d(TAG, "vsMsgGeneralResp.res: " + vsMsgGeneralResp.retsult);
					if (vsMsgGeneralResp.retsult == 0) {
						AiListener.getInstance().onStarted(true, "", getDevID());
					} else {
						AiListener.getInstance().onStarted(false, "", getDevID());
					}
				}
			}
			break;
			case 19:
			{
				// An AI event is laid out as a header, a JSON body of body_len bytes ending in a
				// zero byte, then ext_len extra bytes. With a 16-byte header, body_len 11 and
				// ext_len 4, the JSON is bytes 16 to 25 and the extra data is bytes 27 to 30.
				CppStruct.VSMsgAiHeader vsMsgAiHeader = CppStruct.fromBuffer(_buf, CppStruct.VSMsgAiHeader.class);
				if (vsMsgAiHeader != null) {
					Log.d(TAG, "vsMsgAiHeader.body_len: " + vsMsgAiHeader.body_len);
					Log.d(TAG, "vsMsgAiHeader.ext_len: " + vsMsgAiHeader.ext_len);
					Log.d(TAG, "vsMsgAiHeader.event: " + vsMsgAiHeader.event);
					int headLen = CppStruct.toBuffer(vsMsgAiHeader).length;
					int extLen = vsMsgAiHeader.ext_len;
					int bodyLen = vsMsgAiHeader.body_len;

					Log.d(TAG, "vsMsgAiHeader.headLen: " + headLen);
					byte[] bodyJson = Arrays.copyOfRange(_buf, headLen, headLen + bodyLen - 1); // 注意剁去 json 尾部的\0字符
					byte[] bodyExt = Arrays.copyOfRange(_buf, headLen + bodyLen, headLen + bodyLen + extLen);

					Log.d(TAG, "jsonData = : " + new String(bodyJson));
					AiListener.getInstance().onDataReceived(bodyExt, new String(bodyJson), getDevID());

				}
				Log.d(TAG, "在onRead这里: 。。。");

			}
			break;
			case 2177:
			{
				// The capability struct is read little-endian. Its JSON starts at the unsigned
				// byte jsonOffset and runs for jsonLen minus its last byte, and lines are joined
				// without their line breaks.
				ByteArrayInputStream arrIn = new ByteArrayInputStream(_buf, 0, length);
				StructUnpacker up = JavaStruct.getUnpacker(arrIn, ByteOrder.LITTLE_ENDIAN);
				mCapacityResp = CppStruct.readObj(up, CppStruct.SMsgAVIoctrlGetCapacityResp.class);

				int jsonOffset = mCapacityResp.jsonOffset & 0xFF;
				int jsonLen = CppStruct.bytesToIntLittleEndian(mCapacityResp.jsonLen);
				Log.d(TAG, "onRead: jsonOffset  =  : " + jsonOffset);
				Log.d(TAG, "onRead: jsonLen  =  : " + jsonLen);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(_buf, jsonOffset, jsonLen - 1);
				StringBuilder stringBuilder = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mCapacityResp.setCapacityJson(stringBuilder.toString());
				Log.d(TAG, "onRead: stringBuilder.toString(); = " + stringBuilder.toString());

				// With a nonzero odmID only the error code is set: the node stays online from the
				// login reply, but isReady returns false, no channels are added and no connect
				// message is posted.
				if (isDiffODM()) {
					setLastErrCode(ERR_QF_ODM_DIFFERENT);
				} else {
					isOnline = true;
					int chnNum = mCapacityResp.suportChannelNum;

					// a capability reply after a relogin adds only channels not yet listed
					for(int i = chnlList.size(); i < chnNum; i++) {
						chnlList.add(new AVChannel(this, i));
					}
					setCamNum(chnlList.size());
					// the connect message goes out once the channels are listed, so that its handler can open them
					Intent intent = new Intent();
					intent.putExtra("succ", true);
					sendMsgToHandler(WHAT_ON_MSG_CONNECT, getDevID(), intent);

					Log.d(TAG, "onRead: chnlList.size() " + chnlList.size());
					Log.d(TAG, "onRead: suportChannelNum " + chnNum);



				}
			}
			break;

			case 795:
			{
				// Turns the replay-control reply into CBPlayState codes: play end gives 1, a
				// failed start gives 0, and a good start gives 2. A good start also adopts the
				// device's nonzero seq, so later replay frames are checked against it.
				Log.d(TAG, "onRead: IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP");

				CppStruct.SMsgAVIoctrlPlayRecordResp playRecordResp = CppStruct.fromBuffer(_buf, CppStruct.SMsgAVIoctrlPlayRecordResp.class);


				if (playRecordResp == null) {
					Log.e(TAG, "run: resp is empty");
					return;
				}

				Log.d(TAG, "resp command :  = " + Integer.toHexString(playRecordResp.command));
				Log.d(TAG, "resp result:  = " + playRecordResp.result);

				if (replayChannel != null) {
					switch (playRecordResp.command)
					{
						case CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_END:
						{
							Log.d(TAG, "onRead: AVIOCTRL_RECORD_PLAY_END 11");
							AVChannel ch = replayChannel.get();
							if (ch != null && ch.onPlayState != null) {
								Log.d(TAG, "onRead: AVIOCTRL_RECORD_PLAY_END 22");

								ch.onPlayState.onError(1);
							}
						}
							break;
						case CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_START:
							if (playRecordResp.result < 0) {
								eLog(TAG, playRecordResp.result, "AVIOCTRL_RECORD_PLAY_START error devid=%s, ch=%d"
								, getDevID(), replayChannel.get().getChannelNo());
								AVChannel ch = replayChannel.get();
								if (ch != null && ch.onPlayState != null) {
									ch.onPlayState.onError(0);
								}
							} else if (playRecordResp.result == 0) {
								if (playRecordResp.seq != 0) {
									NetDevManager.getInstance().currSeq = playRecordResp.seq;
								}
								AVChannel ch = replayChannel.get();
								if (ch != null && ch.onPlayState != null) {
									ch.onPlayState.onError(2);
								}
							}
							break;
						default:
							iLog(TAG, "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP devid=%s, ch=%d, unknow msgcode: %d "
							, getDevID(), replayChannel.get().getChannelNo(), playRecordResp.command);
							break;
					}
				} else {
					Log.d(TAG, "onRead: 回放通道为空 22");
				}

			}
			break;

			case 793: {
				// One page of the file search: a header, then up to count SAvEvent records read
				// one after another from the same unpacker, stopping at the first record that
				// can't be read. Without a registered callback the page is dropped.
				StructUnpacker up = JavaStruct.getUnpacker(new ByteArrayInputStream(_buf, 0, length), ByteOrder.LITTLE_ENDIAN);
				CppStruct.SMsgAVIoctrlListEventResp remoteCmdResp = CppStruct.readObj(up, CppStruct.SMsgAVIoctrlListEventResp.class);

				if (onFileSearch != null) {
					ArrayList<CppStruct.SAvEvent> avIoctrlEvents = new ArrayList<>();

					for (int i = 0; i < remoteCmdResp.count; i++) {
						CppStruct.SAvEvent item = CppStruct.readObj(up, CppStruct.SAvEvent.class);
						if(item != null) {
							avIoctrlEvents.add(item);
						} else {
							break;
						}
					}

					onFileSearch.onFetch(avIoctrlEvents);
					if(remoteCmdResp.endflag == 1) {
						onFileSearch.onEnd();
					}
				}
			}
			return;
			case 2195: {
				// Same layout as the file search, but delivered to the date-list callback; the two
				// requests differ only in message code, 792 for files and 2194 for dates.
				StructUnpacker up = JavaStruct.getUnpacker(new ByteArrayInputStream(_buf, 0, length), ByteOrder.LITTLE_ENDIAN);
				CppStruct.SMsgAVIoctrlListEventResp remoteCmdResp = CppStruct.readObj(up, CppStruct.SMsgAVIoctrlListEventResp.class);

				if (onDateList != null) {
					ArrayList<CppStruct.SAvEvent> avIoctrlEvents = new ArrayList<>();

					for (int i = 0; i < remoteCmdResp.count; i++) {
						CppStruct.SAvEvent item = CppStruct.readObj(up, CppStruct.SAvEvent.class);
						if(item != null) {
							avIoctrlEvents.add(item);
						} else {
							break;
						}
					}

					onDateList.onFetch(avIoctrlEvents);
					if(remoteCmdResp.endflag == 1) {
						onDateList.onEnd();
					}
				}
			}
			return;
			case 2217: {
				StructUnpacker up = JavaStruct.getUnpacker(new ByteArrayInputStream(_buf, 0, length), ByteOrder.LITTLE_ENDIAN);
				CppStruct.SMsgGetAlarmRectResp enclosureResp = CppStruct.readObj(up, CppStruct.SMsgGetAlarmRectResp.class);
				if (onEnclosure != null) {
					if(enclosureResp != null) {
						// Exactly 64 points are always read after the header, so a short message
						// can leave some array entries null.
						CppStruct.Point[] points = new CppStruct.Point[64];
						for (int i = 0; i < points.length; i++)
						{
							points[i] = CppStruct.readObj(up, CppStruct.Point.class);
						}
						onEnclosure.onEnclosure(enclosureResp, points);
					}
				}
			} return;
			case 785:
			case 787:
			case 817:
			case 819:
			case 833:
			case 835:
			case 867:
			case 881:
			case 883:
			case 897:
			case 929:
			case 945:
			case 2071:
			case 2073:
			case 2131:
			case 2135:
			case 2179:
			case 2181:
			case 2183:
			case 2185:
			case 2187:
			case 2189:
			case 2207:
			case 2219:
			case 2225:
			case 2227:
			case 2231:
			case 2235: {
				// 配置类消息 交给 onCfgMsg 处理
				Intent intent = new Intent();
				byte[] vecBuf = new byte[length];
				System.arraycopy(_buf, 0, vecBuf, 0, length);
				intent.putExtra("msgType", msgcode);
				intent.putExtra("body", vecBuf);
				sendMsgToHandler(WHAT_ON_CFG, getDevID(), intent);
			}
			return;
			// Codes accepted without any action.
			case 496:
			case 801:
			case 2193:
			case 2213:
			break;

			default:
			iLog(TAG, "avRecvIOCtrl(unknow msgcode=0x%x) = %d, devID=%s", msgcode, length, getDevID());
			break;
			}
		}
		private void appendDownloadData(byte[] readBuf, long isEnd) throws IOException {
			buffer.write(readBuf);
			Log.d(TAG, "buffer.size()  : " + buffer.size());
			Log.d(TAG, "fileSize : " + MyDownloadListener.getInstance().getFileSize());
			// Progress uses float division, so 2048 buffered bytes of an 8192-byte file report 25.
			int progress = (int) ((float) buffer.size() / MyDownloadListener.getInstance().getFileSize() * 100);
			MyDownloadListener.getInstance().onProgressUpdated(progress);

			// On the end flag the whole buffer is handed over, then the buffer and the stored size
			// are reset so the next download starts empty.
			if (isEnd == 1) {
				byte[] fileData = buffer.toByteArray();
				MyDownloadListener.getInstance().onDataReceived(fileData);
				buffer.reset();
				MyDownloadListener.getInstance().setFileSize(0L);
				MyDownloadListener.getInstance().onDownloadFinished(true,"0");
			}
		}

		@Override
		public void onStreamRead(int msgType, int strmID, byte[] buffer, int bufSize, byte[] frame, int frameSize) {
			// to the channel the FrameInfo names (cam_index, its fourth byte)
			AVChannel ch = getAVChannel(buffer[3] & 0xFF);
			if (ch != null)
				ch.onAllStream(strmID, buffer, bufSize, frame, frameSize, msgType, NetDevManager.getInstance().currSeq);
		}

		// the device's data (its capability JSON) once the capability reply has come, null before
		public byte[] getMyData() {
			// A local copy, so the null check and both reads see the same reply even if a new one
			// is stored in between.
			CppStruct.SMsgAVIoctrlGetCapacityResp resp = mCapacityResp;
			if (resp == null || resp.getCapacityJson() == null)
				return null;
			return resp.getCapacityJson().getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sends the file in 4096-byte chunks, each as message 2232 with a header holding the file id
	 * and an end flag set on the last chunk. A 10000-byte file gives ceil(10000/4096) = 3 chunks
	 * of 4096, 4096 and 1808 bytes, and only the third is flagged and trimmed. An empty file sends
	 * nothing.
	 */
	private static void split_send_file(String filePath, NetDev netDev, long fileId) throws IOException, InterruptedException {
		File file = new File(filePath);
		byte[] buf = new byte[1024*4];
		try (FileInputStream fis = new FileInputStream(file)) {
			long fileSize = file.length();
			int totalPkt = (int) Math.ceil((double) file.length() / 4096);
			long readLen = 0;
			int readPkt = 0;
			int len;
			while ((len = fis.read(buf)) != -1) {
				readPkt++;
				CppStruct.VSMsgFileTransmit vsMsgFileTransmit = new CppStruct.VSMsgFileTransmit();
				vsMsgFileTransmit.file_id = fileId;
				vsMsgFileTransmit.flag_end = (byte) (readPkt == totalPkt ? 1 : 0);
				if (vsMsgFileTransmit.flag_end == 1 && len < 1024*4) {
					byte[] newBuffer = new byte[len];
					System.arraycopy(buf, 0, newBuffer, 0, len);
					netDev.sendData2(2232,0,CppStruct.toBuffer(vsMsgFileTransmit), newBuffer);
				} else
					netDev.sendData2(2232,0,CppStruct.toBuffer(vsMsgFileTransmit), buf);
				readLen += len;
				// Progress is bytes read over file size, so after the second chunk of that file it
				// reports 8192/10000, which is 81.
				int progress = (int) (((float) readLen / fileSize) * 100);
				MyUploadListener.getInstance().onProgressUpdated(progress);
			}
		}
	}

	private static byte[] mergeData(byte[] a, byte[] b) {
		// Copies a into a longer array, then places b right after it.
		byte[] merged = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, merged, a.length, b.length);
		return merged;
	}

	public static long toUnsignedInt(int data) {
		// Reads the int as unsigned, so -1 becomes 4294967295.
		return data & 0xFFFFFFFFL;
	}


	public static NetDevManager getInstance() {
		if (smNetDev == null) {
			synchronized (NetDevManager.class) {
				if (smNetDev == null) {
					smNetDev = new NetDevManager();
				}
			}
		}
		return smNetDev;
	}
	private NetDevManager() {
	}
	
	/**
	 * Looks up the ID under the read lock. A new ID builds a node, which starts connecting and
	 * logs in through onConnect, inserts it under the write lock and notifies onAdd. An existing
	 * node has null credentials on the passed item turned into empty strings, is relogged only if
	 * user or password changed, and has the new fields copied in.
	 */
	public DevNode addDev(DevItem devItem) {
		if(devItem == null) {
			return null;
		}
		DevNode node = null;
		
		mLocker.readLock().lock();
		node = mMapDev.get(devItem.getDevID());
		mLocker.readLock().unlock();

		boolean needLogin = true;
		if(node == null) {
			// a new node logs in from onConnect; a login pushed here as well races it and logs in twice
			needLogin = false;
			node = new DevNode(devItem);
			mLocker.writeLock().lock();
			mMapDev.put(node.getDevID(), node);
			mLocker.writeLock().unlock();
			if (onDevChange != null) {
				onDevChange.onAdd(devItem.getDevID());
			}
		} else {
			if(devItem.getUser() == null) {
				devItem.setUser("");
			}
			if(devItem.getPass() == null) {
				devItem.setPass("");
			}
			if(devItem.getUser().equals(node.getUser()) && devItem.getPass().equals(node.getPass())) {
				needLogin = false;
			}
			
			node.setDevItem(devItem);
			
		}
		if(needLogin) {
			Log.d(TAG, "needLogin : 调用了");
			node.setLastErrCode(ERR_QF_NO_ERROR);
			node.pushCmd(new DNCmd(DN_CMD_RELOGIN));
		}
		return node;
	}
	/**
	 * Handled exactly as addDev, including relogin when credentials change.
	 */
	public void updateDev(DevItem devItem) {
		addDev(devItem);
	}
	/**
	 * Uses devRef directly as the map key, so it finds a node only when given the ID string. The
	 * disconnect and onDel run under the read lock, which is released before the write lock is
	 * taken, because a ReentrantReadWriteLock can't move a held read lock up to a write lock.
	 */
	public <T> void delDev(T devRef) {

		mLocker.readLock().lock();
		DevNode node = mMapDev.get(devRef);

		Log.d(TAG, "delDev: mMapDev.size = " + mMapDev.size());

		if (node != null) {
			Log.d(TAG, "delDev: devNode = " + node.getDevID());
			if (node.mNetDev != null)  // no transport for an ID of unknown type
				node.mNetDev.disconnect();
			if (onDevChange != null) {
				onDevChange.onDel(node.getDevID());
			}
			mLocker.readLock().unlock();
		} else {
			Log.d(TAG, "delDev: devNode = null ");
			mLocker.readLock().unlock();
			return;
		}
		mLocker.writeLock().lock();
		mMapDev.remove(node.getDevID());
		mLocker.writeLock().unlock();
	}
	/**
	 * True only for a known device that is currently online.
	 */
	public boolean devIsOk(String devRef) {
		DevNode devNode;
		mLocker.readLock().lock();
		devNode = mMapDev.get(devRef);
		mLocker.readLock().unlock();
		if(devNode != null && devNode.isOnline()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Goes through getDevID, so it accepts an ID string, a DevItem or a DevNode.
	 */
	public <T> boolean devExist(T devRef) {
		boolean exist;
		
		mLocker.readLock().lock();
		exist = mMapDev.containsKey(getDevID(devRef));
		mLocker.readLock().unlock();
		return exist;
	}

	public <T> DevNode getNode(T devRef) {
		DevNode node;
		mLocker.readLock().lock();
		node = mMapDev.get(getDevID(devRef));
		mLocker.readLock().unlock();
		return node;
	}
	/**
	 * Brings the map in line with the list: every item is added or updated, and every mapped ID
	 * missing from the list is deleted. A null list changes nothing and returns all current nodes.
	 */
	public List<DevNode> getAllNode(List<DevItem> lst) {
		ArrayList<DevNode> lstDn = new ArrayList<DevNode>();
		if(lst != null) {
			 Set<String> setDev = new HashSet<String>();
			 for(DevItem item : lst) {
				 DevNode node = addDev(item);
				 lstDn.add(node);
				 setDev.add(node.getDevID());
			}
			 mLocker.readLock().lock();
			 HashSet<String> hsDevExit = new HashSet<String>(mMapDev.keySet());
			 mLocker.readLock().unlock();
			 hsDevExit.removeAll(setDev);
			 if(!hsDevExit.isEmpty()) {
				 for(String item : hsDevExit) {
					 delDev(item);
				 }
			 }
			 
		} else {
			lstDn.addAll(mMapDev.values());
		}

		return lstDn;
	}

	/**
	 * Needs an online node and an existing channel. The data callback is set before the open
	 * command, so the first frames find it; the return value is pushCmd's, which is true even if
	 * the send fails.
	 */
	public <T> boolean openAVStream(T devRef, int chnlID, int streamType, CBOnAVData cbAVData, CBPlayState onPlayState) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null || node.getAVChannel(chnlID) == null) {
			return false;
		}
		node.getAVChannel(chnlID).onAVData = cbAVData;
		return node.pushCmd(new DNCmd(DN_CMD_OPEN_AV, chnlID, streamType, onPlayState));
	}
	/**
	 * The callbacks are cleared before the close is sent, so live frames still in flight are
	 * dropped by onAllStream's callback check.
	 */
	public <T> void closeAVStream(T devRef, int chnlID) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null) {
			return;
		}
		AVChannel channel = node.getAVChannel(chnlID);
		channel.onAVData = null;
		channel.onPlayState = null;
		node.pushCmd(new DNCmd(DN_CMD_CLOSE_AV, chnlID));
	}
	/**
	 * Requires chat support. The outcome reaches onTalk on the main thread through the handler.
	 */
	public <T> boolean startTalk(T devRef, CBOnTalk onTalk) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null || !node.isSuppChat()) {
			return false;
		}
		node.onTalk = onTalk;
		return node.pushCmd(new DNCmd(DN_CMD_OPEN_TALK));
	}
	public <T> void stopTalk(T devRef) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null) {
			return;
		}
		node.pushCmd(new DNCmd(DN_CMD_CLOSE_TALK));
	}

	/**
	 * The file id is the current millisecond time, and the request goes out as message 2208. The
	 * reply, handled under 2209, carries the size and id used for the later chunks. The node's
	 * online state is not checked.
	 */
	public void startDownload(String path, NetDevManager.DevNode node, MyDownloadListener.DownloadCallback callback) {

		listener.setCallback(callback);
		CppStruct.VSMsgDownloadFileReq vsMsgDownloadFileReq = new CppStruct.VSMsgDownloadFileReq();
		CppStruct.string2Bytes(vsMsgDownloadFileReq.filename, path);
		vsMsgDownloadFileReq.pos_offset = 0L;
		vsMsgDownloadFileReq.file_id = System.currentTimeMillis();
		vsMsgDownloadFileReq.reserved = new byte[8];
		boolean isOK = node.mNetDev.sendData(2208, 0, CppStruct.toBuffer(vsMsgDownloadFileReq));
		if (isOK)
			listener.onDownloadStart(true, "send start download msg success!");
		else
			listener.onDownloadStart(false, "send start download msg failed!");
		Log.d(TAG, ": CppStruct.toBuffer(vsMsgDownloadFileReq) = " + CppStruct.toBuffer(vsMsgDownloadFileReq).length);
	}

	/**
	 * Stores the path on the node for the upload-accepted reply, then sends message 2210 with a
	 * fixed remote name and the local file length. File.length returns 0 for a missing file. The
	 * send result is only logged.
	 */
	public void startUpload(String path, NetDevManager.DevNode node, int type, MyUploadListener.UploadCallback callback) {
		uploadListener.setCallback(callback);
		node.uploadPath = path;
		CppStruct.VSMsgUploadFileReq uploadFileReq = new CppStruct.VSMsgUploadFileReq();
		uploadFileReq.upf_type = type;
		CppStruct.string2Bytes(uploadFileReq.fileName, "test.alaw");
		uploadFileReq.pos_offset = 0L;
		uploadFileReq.fileSize = new File(path).length();
		Log.d(TAG, "new File(path).length(): " + new File(path).length());
		boolean isOK = node.mNetDev.sendData(2210, 0, CppStruct.toBuffer(uploadFileReq));
		Log.d(TAG, ": CppStruct.toBuffer(uploadFileReq) = " + CppStruct.toBuffer(uploadFileReq).length);
		Log.d(TAG, ": sendUploadData = " + isOK);
	}

	/**
	 * A null callback keeps the one already installed. The subscribe request asks for AI events or
	 * for none, and its reply is handled under 2237.
	 */
	public void openOrCloseAi(boolean isOpen, NetDevManager.DevNode node, AiListener.AiCallback callback) {
		if (callback != null) {
			aiListener.setCallback(callback);
		}
		CppStruct.SMsgSubscribeReq sMsgSubscribeReq = new CppStruct.SMsgSubscribeReq();
		if (isOpen) {
			sMsgSubscribeReq.event = CppStruct.SMsgSubscribeReq.SUBMSG_EVENT_AI;
		} else {
			sMsgSubscribeReq.event = CppStruct.SMsgSubscribeReq.SUBMSG_EVENT_NONE;
		}
		boolean isOK = node.mNetDev.sendData(2236, 0, CppStruct.toBuffer(sMsgSubscribeReq));
		Log.d(TAG, ": CppStruct.toBuffer(sMsgSubscribeReq) = " + CppStruct.toBuffer(sMsgSubscribeReq).length);
		Log.d(TAG, ": send openOrCloseAi msg = " + isOK);
	}

	/**
	 * cmdCode is the message code sent and vecBuf its body. A reply arrives through onCfgMsg only
	 * if its code is one of the config codes listed in onRead.
	 */
	public <T> boolean setConfig(T devRef, int cmdCode, byte[] vecBuf) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null)
			return false;
		return node.pushCmd(new DNCmd(DN_CMD_CONFIG_SET, cmdCode, vecBuf));
	}
	public <T> boolean getConfig(T devRef, int cmdCode, byte[] vecBuf) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null)
			return false;
		return node.pushCmd(new DNCmd(DN_CMD_CONFIG_GET, cmdCode, vecBuf));
	}
	public <T> void sendTalkData(T devRef, byte[] vecBuf) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null)
			return;
		node.sendTalkData(vecBuf);
	}
	/**
	 * Preset commands put param1 in point; movement and lens commands put it in speed. param2 only
	 * appears in the log. The command goes out as message 0x1001 through DN_CMD_PTZ_CTRL, and an
	 * unknown command is logged and nothing is sent.
	 */
	public <T> void sendPTZCtrl(T devRef, int channel,int nPTZCtrlCmd, byte param1, int param2) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null)
			return;
		
		CppStruct.SMsgAVIoctrlPtzCmd ctrlCmd;
		ctrlCmd = new CppStruct.SMsgAVIoctrlPtzCmd();
		ctrlCmd.channel = (byte)channel;
		
		switch (nPTZCtrlCmd)
		{
			case PTZControl.PTZ_SET_PRESET:
			{
				ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_SET_POINT;
				ctrlCmd.point = param1;
			}
			break;
			case PTZControl.PTZ_GOTO_PRESET:
			{
				ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_GOTO_POINT;
				ctrlCmd.point = param1;
			}
			break;
			case PTZControl.PTZ_STOP: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_STOP; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_DOWN: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_DOWN; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_RIGHT_UP: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_RIGHT_UP; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_RIGHT: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_RIGHT; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_RIGHT_DOWN: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_RIGHT_DOWN; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_UP: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_UP; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_LEFT_DOWN: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_LEFT_DOWN; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_LEFT: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_LEFT; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_TURN_LEFT_UP: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_PTZ_LEFT_UP; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_IRIS_ADD: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_LENS_APERTURE_OPEN; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_IRIS_DEC: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_LENS_APERTURE_CLOSE; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_ZOOM_ADD: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_LENS_ZOOM_IN; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_ZOOM_DEC: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_LENS_ZOOM_OUT; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_FOCUS_ADD: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_LENS_FOCAL_FAR; ctrlCmd.speed = param1; break;
			case PTZControl.PTZ_FOCUS_DEC: ctrlCmd.control = CppStruct.ENUM_PTZCMD.AVIOCTRL_LENS_FOCAL_NEAR; ctrlCmd.speed = param1; break;
			default:
				eLog(TAG, 0, "sendPTZCtrl(cmd=%d, param1=%d, param2=%d)未处理",  nPTZCtrlCmd, param1, param2);
				return;
		}
		
		node.pushCmd(new DNCmd(DN_CMD_PTZ_CTRL, channel, 0x1001, CppStruct.toBuffer(ctrlCmd)));
	}

	/**
	 * Searches one whole day: the end time is 23:59:59 on that date, while the start time fields
	 * other than the date keep the struct's defaults. The request is message 792, and results come
	 * back in pages under 793.
	 */
	public <T> boolean searchRecordFile(T devRef, int chnlID, CppStruct.STimeDay timeDay, CBRemoteFileSearch cb) {
		DevNode devNode = findOKDev(getDevID(devRef));
		
		if(devNode == null) {
			Log.e(TAG, "searchRecordFile: 获取的Devnode为空!");
			return false;
		}

		AVChannel ch = devNode.getAVChannel(chnlID);
		if(ch == null) {
			return false;
		}
		devNode.onFileSearch = cb;
		
		CppStruct.SMsgAVIoctrlListEventReq req = new CppStruct.SMsgAVIoctrlListEventReq();

		req.channel = ch.getChannelNo();
		req.event = CppStruct.ENUM_EVENTTYPE.AVIOCTRL_EVENT_ALL;
		req.stStartTime.year = timeDay.year;
		req.stStartTime.month = timeDay.month;
		req.stStartTime.day = timeDay.day;
		req.stEndTime.year = timeDay.year;
		req.stEndTime.month = timeDay.month;
		req.stEndTime.day = timeDay.day;
		req.stEndTime.hour = 23;
		req.stEndTime.minute = 59;
		req.stEndTime.second = 59;

		iLog(TAG, "searchRecordFile(%s, channel:%d )", devNode.getDevID(), ch.getChannelNo());
		return devNode.pushCmd(new DNCmd(DN_CMD_RECORD_SEARCH, chnlID, 792, CppStruct.toBuffer(req)));
	}

	/**
	 * Sends message 2216 with no body; the reply is handled under 2217 and goes to the callback
	 * set here.
	 */
	public <T> boolean getEnclosureData(T devRef, int chnlID, CBEnclosure onEnclosure) {
		DevNode devNode = findOKDev(getDevID(devRef));
		if(devNode == null) {
			Log.e(TAG, "getEnclosureData: 获取的Devnode为空!");
			return false;
		}
		AVChannel ch = devNode.getAVChannel(chnlID);
		if(ch == null) {
			return false;
		}
		devNode.onEnclosure = onEnclosure;
		return devNode.pushCmd(new DNCmd(DN_CMD_ENCLOSURE_DATA, chnlID, 2216, null));
	}

	// 获取有录像记录的日期
	public <T> boolean getRecordDateList(T devRef, int chnlID, CBRemoteFileSearch cb) {
		// Covers 1970-01-01 through 2030-12-31 23:59:59 and is sent as message 2194; pages come
		// back under 2195 to the date-list callback.
		DevNode devNode = findOKDev(getDevID(devRef));
		if(devNode == null) {
			Log.e(TAG, "getRecordDateList: 获取的Devnode为空!");
			return false;
		}

		AVChannel ch = devNode.getAVChannel(chnlID);
		if(ch == null) {
			return false;
		}
		devNode.onDateList = cb;

		CppStruct.SMsgAVIoctrlListEventReq req = new CppStruct.SMsgAVIoctrlListEventReq();

		req.channel = ch.getChannelNo();
		req.event = CppStruct.ENUM_EVENTTYPE.AVIOCTRL_EVENT_ALL;
		req.stStartTime.year = 1970;
		req.stStartTime.month = 1;
		req.stStartTime.day = 1;
		req.stEndTime.year = 2030;
		req.stEndTime.month = 12;
		req.stEndTime.day = 31;
		req.stEndTime.hour = 23;
		req.stEndTime.minute = 59;
		req.stEndTime.second = 59;

		iLog(TAG, "getRecordDateList(%s, channel:%d )", devNode.getDevID(), ch.getChannelNo());
		return devNode.pushCmd(new DNCmd(DN_CMD_RECORD_SEARCH, chnlID, 2194, CppStruct.toBuffer(req)));
	}

	/**
	 * Only detaches both callbacks. No message is sent, so later pages are received and dropped.
	 */
	public <T> void searchRecordFileStop(T devRef) {
		DevNode devNode = findOKDev(getDevID(devRef));
		if(devNode == null) {
			return;
		}
		devNode.onFileSearch = null;
		devNode.onDateList = null;
	}
	
	/**
	 * Resets the channel's decode state the way startAVDataDeal does, but sends no live-stream
	 * request. It stores a random sequence in both the shared currSeq and the request, and returns
	 * the WeakReference used as the handle for stop, pause and seek, or null on failure. Starting
	 * another replay replaces the node's replay channel.
	 */
	public <T> Object replayStart(T devRef, int chnlID, CppStruct.STimeDay stStartTime, CBOnAVData onAVData, CBPlayState onPlayState) {
		DevNode devNode = findOKDev(getDevID(devRef));
		if(devNode == null) {
			return null;
		}
		AVChannel ch = devNode.getAVChannel(chnlID);
		if(ch == null) {
			return null;
		}
		ch.onAVData = onAVData;
		ch.onPlayState = onPlayState;

		ch.mJumpToIFrame = true;  // 先等待关键帧
		ch.mACodecID = 0;
		ch.mVCodecID = 0;
		ch.recvBytes = 0;
		ch.recvCountTime = System.currentTimeMillis();

		CppStruct.SMsgAVIoctrlPlayRecord req = new CppStruct.SMsgAVIoctrlPlayRecord();
		req.channel = ch.getChannelNo();
		req.command = CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_START;
		req.stTimeDay = stStartTime;
		req.Param = CppStruct.ENUM_PB_TYPE.E_PB_BY_TIME;
		req.speed = CppStruct.REPLAY_SPEED_NORMAL;
		// The random value is cut to a byte by the cast.
		NetDevManager.getInstance().currSeq = (byte) CommonUtils.getRandomNumber();
	    req.seq = NetDevManager.getInstance().currSeq;
		Log.d(TAG, "replayStart: playCtrl.seq = " + req.seq);

		iLog(TAG, "replayStart(%s, channel:%d)", devNode.getDevID(), ch.getChannelNo());
		if(!ch.owner.mNetDev.sendData(794, 0, CppStruct.toBuffer(req))) {
			return null;
		}
		devNode.replayChannel = new WeakReference<AVChannel>(ch);
		return devNode.replayChannel;
	}
	/**
	 * The handle must be the object replayStart returned. Nothing is sent if the channel has been
	 * collected or replay has already stopped.
	 */
	public void replayStop(Object replayChannel) {
		if(replayChannel == null) {
			return;
		}

		AVChannel ch =  ((WeakReference<AVChannel>)(replayChannel)).get();
		if(ch == null || ch.owner.replayChannel == null) {
			return;
		}

		iLog(TAG, "replayStop(%s, channel:%d)", ch.owner.getDevID(), ch.getChannelNo());
		CppStruct.SMsgAVIoctrlPlayRecord req = new CppStruct.SMsgAVIoctrlPlayRecord();
		req.channel = ch.getChannelNo();
		req.command = CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_STOP;
		req.seq = NetDevManager.getInstance().currSeq;
		ch.owner.mNetDev.sendData(794, 0, CppStruct.toBuffer(req));
		ch.owner.replayChannel = null;
	}
	/**
	 * Both directions use the pause command: Param 1 pauses and Param 0 resumes.
	 */
	public boolean replayPause(Object replayChannel, boolean pause) {
		if(replayChannel == null) {
			return false;
		}
		
		AVChannel ch =  ((WeakReference<AVChannel>)(replayChannel)).get();
		if(ch == null || ch.owner.replayChannel == null) {
			return false;
		}

		CppStruct.SMsgAVIoctrlPlayRecord req = new CppStruct.SMsgAVIoctrlPlayRecord();
		req.channel = ch.getChannelNo();
		if(pause) {
			req.command = CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_PAUSE;
			req.Param = 1;
		} else {
			req.command = CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_PAUSE;
			req.Param = 0;
		}
		ch.replayPause = pause;

		iLog(TAG, "replayPause(%s, channel:%d)", ch.owner.getDevID(), ch.getChannelNo());
		return ch.owner.mNetDev.sendData(794, 0, CppStruct.toBuffer(req));
	}
	/**
	 * Sends a seek to the new start time and clears the pause flag; seekTime is only stored on the
	 * channel.
	 */
	public boolean replaySeek(Object replayChannel, CppStruct.STimeDay stStartTime, long seekTime) {
		if(replayChannel == null) {
			return false;
		}

		AVChannel ch =  ((WeakReference<AVChannel>)(replayChannel)).get();
		if(ch == null || ch.owner.replayChannel == null) {
			return false;
		}

		CppStruct.SMsgAVIoctrlPlayRecord req = new CppStruct.SMsgAVIoctrlPlayRecord();
		req.channel = ch.getChannelNo();
		req.command = CppStruct.ENUM_PLAYCONTROL.AVIOCTRL_RECORD_PLAY_SEEKTIME;
		req.stTimeDay = stStartTime;
		req.Param = CppStruct.ENUM_PB_TYPE.E_PB_BY_TIME;
		ch.replayPause = false;
		iLog(TAG, "replaySeek(%s, channel:%d)", ch.owner.getDevID(), ch.getChannelNo());
		Log.d(TAG, ": replaySeek seekTime = " + seekTime);
		ch.seekReplayTime = seekTime;
		return ch.owner.mNetDev.sendData(794, 0, CppStruct.toBuffer(req));
	}
	
	/**
	 * With retry, pending IOTC connects are stopped and every node relogs in. Without it, each
	 * node gets a heartbeat, which pushCmd refuses for offline nodes. The map is walked without
	 * taking mLocker.
	 */
	public void reconnectAll(boolean retry) {
		iLog(TAG, "reconnectAll: "+retry);
		if(retry) {
			IOTCAPIs.IOTC_Connect_Stop();
		}
		Iterator<Map.Entry<String, DevNode>> it = mMapDev.entrySet().iterator();
		while(it != null && it.hasNext()) {
			Map.Entry<String, DevNode> entry = it.next();
			if(entry == null) {
				break;
			}
			DevNode node = entry.getValue();
			if(retry) {
				node.pushCmd(new DNCmd(DN_CMD_RELOGIN));

				iLog(TAG, "reconnectAll() DN_CMD_RELOGIN, devID=%s", node.getDevID());
			} else {
				node.pushCmd(new DNCmd(DN_CMD_HARTBEAT));

				iLog(TAG, "reconnectAll() DN_CMD_HARTBEAT, devID=%s", node.getDevID());
			}
		}
	}
	/**
	 * Nodes with no transport are skipped, and the map keeps its entries.
	 */
	public void disconnectAll() {
		iLog(TAG, "disconnectAll: ");
		Iterator<Map.Entry<String, DevNode>> it = mMapDev.entrySet().iterator();
		while(it != null && it.hasNext()) {
			Map.Entry<String, DevNode> entry = it.next();
			if(entry == null) {
				break;
			}
			
			DevNode node = entry.getValue();
			if (node.mNetDev != null)
				node.mNetDev.disconnect();
		}
	}
	public <T> String getSessionInfo(T devRef) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null) {
			return null;
		}
		return node.getSessionInfo();
	}
	public <T> float getAVBps(T devRef, int chnlID) {
		DevNode node = findOKDev(getDevID(devRef));
		if(node == null) {
			return 0f;
		}
		AVChannel ch = node.getAVChannel(chnlID);
		if(ch == null) {
			return 0f;
		}
		return ch.getAVBps();
	}


	/**
	 * Must run before any other use: it creates the map, the lock and the object in mEvent,
	 * initialises both SDKs, and creates the handler only when called on the main thread.
	 */
	public void initall() {
		mMapDev = new HashMap<String, DevNode>();
		mLocker = new ReentrantReadWriteLock();
		mEvent = new Object();

		NetDevTutk.initSdk();
		NetDevSy.initSdk("SY_P2P_INIT_STRING_PLACEHOLDER");

		initMsgHandler();
		
	}

	@Override
	public void finalize() {
		Log.d(TAG, "析构函数 finalize: ");
		mLocker.writeLock().lock();
		disconnectAll();
		mMapDev.clear();
		mLocker.writeLock().unlock();
		NetDevTutk.deinitSdk();
		NetDevSy.deinitSdk();

	}
	
	/**
	 * Matches exact classes only, so any other type, or a subclass of DevItem other than DevNode,
	 * yields "". null also yields "".
	 */
	private <T> String getDevID(T devRef) {
		String strDevID = "";
		if(devRef == null) {
			return strDevID;
		}
		if(devRef.getClass().equals(String.class)) {
			strDevID = (String) devRef;
		} else if(devRef.getClass().equals(DevItem.class)) {
			strDevID = ((DevItem)devRef).getDevID();
		} else if(devRef.getClass().equals(DevNode.class)) {
			strDevID = ((DevNode)devRef).getDevID();
		}
		return strDevID;
	}
	/**
	 * Returns false if interrupted; catching the exception leaves the thread's interrupt flag
	 * cleared.
	 */
	public static boolean msSleep(int ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
		}
		return false;
	}
	
	/**
	 * Created at most once. A call from a background thread returns without creating it, so a
	 * later call on the main thread can still do so. The no-argument Handler binds to the calling
	 * thread's looper, which here is always the main one.
	 */
	private void initMsgHandler() {

		if(mMsgHander != null) {
			return;
		}

		if(Looper.getMainLooper() != Looper.myLooper()) {
			return;
		}
		
		mMsgHander = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Intent intent = (Intent) msg.obj;
				if(intent == null) {
					eLog(TAG, 0, "handleMessage: 消息来源错误,消息码[%d]", msg.what);
					return;
				}
				// The device is looked up again when the message is handled, so messages for a
				// device deleted after posting are dropped.
				String strDevID = intent.getStringExtra("devID");
				DevNode node;
				
				mLocker.readLock().lock();
				node = mMapDev.get(strDevID);
				mLocker.readLock().unlock();
				if(node == null) {
					eLog(TAG, 0, "handleMessage: 设备ID不存在[%s]", strDevID);
					return;
				}
				
				switch (msg.what) {
				case WHAT_ON_MSG_CONNECT:
					{
						if(onMessage != null) {
							onMessage.onConnect(node.getDevID(), intent.getBooleanExtra("succ", false));
						}
					}
					break;
				case WHAT_ON_MSG_ERR:
					{
						if(onMessage != null) {
							onMessage.onError(node.getDevID(), intent.getStringExtra("from"), msg.arg1);
						}
					}
					break;
				case WHAT_ON_CFG:
					{
						if(onCfgMsg != null) {
							onCfgMsg.onCfgMsg(node.getDevID(), intent.getIntExtra("msgType", 0), intent.getByteArrayExtra("body"));
						}
					}
					break;
				case WHAT_ON_TALK_START:
					{
						if(node.onTalk != null) {
							node.onTalk.onTalkStart(true);
						}
					}
					break;
				case WHAT_ON_TALK_STOP:
					{
						if(node.onTalk != null) {
							node.onTalk.onTalkStop();
						}
					}
					break;
				}
			}
		};
	}
	/**
	 * Drops the message silently when there is no handler; otherwise it adds the device ID the
	 * handler uses to find the node.
	 */
	private static void sendMsgToHandler(int what, String strDevID, Intent intent) {
		if(mMsgHander == null) {
			return;
		}
		final Message msg = Message.obtain();
		intent.putExtra("devID", strDevID);
		msg.what = what;
		msg.obj = intent;
		mMsgHander.sendMessage(msg);
		
		return;
	}
	/**
	 * Starts at the third stack frame and returns the first method name that doesn't contain
	 * getFuncName, or "" if there is none.
	 */
	private static final String getFuncName() {
		final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for(int i = 2; i < trace.length; i++) {
			StackTraceElement temp = trace[i];
			if(!temp.getMethodName().contains("getFuncName")) {
				return temp.getMethodName();
			}
		}
		return "";
	}
	
	/**
	 * Maps transport error numbers: -20009 becomes a password error, -48 too many sessions, -10
	 * device not found, and -90 or any other number means offline, with unknown ones logged. The
	 * mapped code is never ERR_QF_UNKNOW, so a repeat of the last stored code is always
	 * suppressed: two -48 errors in a row report once, until setOnline or a different error
	 * changes lastErrCode.
	 */
	public void sendErrToHandler(DevNode node, String from, int errcode) {
		if(mMsgHander == null) {
			return;
		}

		int qfErrCode = ERR_QF_DEVICE_OFFLINE;
		switch(errcode) {
		case -90:
			break;
		case -20009:  // 登录错误
			qfErrCode = ERR_QF_USER_PASSWORD;
			break;
		case -48: qfErrCode = ERR_QF_EXCEED_MAX_SESSION; break;
		case -10:  // id不存在
			qfErrCode = ERR_QF_NOT_FIND_DEV;
			break;
		default:
			eLog(TAG, 0, "sendErrToHandler(), 未转义的错误码[%d], devid[%s]", errcode, node.getDevID());
			break;
		}
		Log.d(TAG, "errCode = : " + errcode);

		if(qfErrCode != ERR_QF_UNKNOW) {
			if(qfErrCode == node.getLastErrCode()) {
				return;
			}
			node.setLastErrCode(qfErrCode);
		}
		final Intent intent = new Intent();
		final Message msg = Message.obtain();
		
		intent.putExtra("devID", node.getDevID());
		intent.putExtra("from", from);
		msg.arg1 = qfErrCode;
		msg.what = WHAT_ON_MSG_ERR;
		msg.obj = intent;
		mMsgHander.sendMessage(msg);
	}
	
	/**
	 * Returns the node only while it is online. The map is read without mLocker.
	 */
	private DevNode findOKDev(String devID) {
		DevNode node = mMapDev.get(devID);

		if(node == null || !node.isOnline()) {
			return null;
		}

		return node;
	}
	
	/**
	 * Logs at warning level, with the error code in front of the formatted text.
	 */
	private static void eLog(String tag, int ec, String fmt, Object... args) {
		Log.w(tag, "eLog: errCode[" + ec + "], " + String.format(fmt, args));
	}
	private static void iLog(String tag, String fmt, Object... args) {
		Log.i(tag, "iLog: " + String.format(fmt, args));
	}

}
