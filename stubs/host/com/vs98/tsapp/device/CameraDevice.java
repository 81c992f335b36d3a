/*
 * Stands in for the IP camera (host side, never packaged in the app): a plain device on a loopback
 * TCP port speaking NetDev's framing, a 16-byte little-endian header (NetDev.MAGIC, msgCode,
 * msgCode1, body length) followed by the body. It decrypts and checks the login, then answers what
 * NetDevManager asks, building each reply from the request and its own small state.
 *
 * Generated media: video frame n of a stream or replay has timestamp n * 40 ms and holds the bytes
 * (byte) (n + i); every 10th frame is a key frame (flags 1) sent with its first 512 bytes XOR 0x73.
 * Audio frames are G.711 A-law (codec 138) with the FrameInfo flags set by audioFlags.
 * Recordings exist on the last 5 days (today included); a replayed clip ends after 60 frames.
 */
package com.vs98.tsapp.device;

import com.vs98.tsapp.manager.NetDev;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.vs98.tsapp.manager.tutk.CppStruct.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CameraDevice {
	private static final byte[] LOGIN_KEY = "PLACEHOLDER_KEY_".getBytes();
	private static final String MODEL = "VS98-SIMCAM";
	private static final int FRAME_MS = 40;
	private static final int KEY_EVERY = 10;
	private static final int VIDEO_LEN = 800;
	private static final int AUDIO_LEN = 320;       // 40 ms at 8 kHz, one byte a sample
	private static final int CLIP_FRAMES = 60;
	private static final int CHUNK = 4096;
	private static final int RECORD_DAYS = 5;
	private static final int FENCE_W = 1280, FENCE_H = 720;

	private final String mUser;
	private final String mPass;
	private volatile int mChannels = 1;
	private volatile boolean mAudioOut = true;
	private volatile int mAudioFlags = 1 << 1;     // 8 kHz, mono, 16 bit
	private ServerSocket mServer;
	private final List<Conn> mConns = new CopyOnWriteArrayList<>();
	private final List<Integer> mStreamTypes = new CopyOnWriteArrayList<>();
	private final List<Integer> mPtz = new CopyOnWriteArrayList<>();
	private final List<Integer> mReplayCmds = new CopyOnWriteArrayList<>();
	private final Map<Integer, Byte> mVideoMode = new ConcurrentHashMap<>();
	private final AtomicInteger mTalkFrames = new AtomicInteger();
	private final AtomicInteger mLogins = new AtomicInteger();
	private final AtomicInteger mHeartbeats = new AtomicInteger();
	private final AtomicInteger mOpenStreams = new AtomicInteger();
	private final AtomicInteger mAiEvents = new AtomicInteger();
	private final AtomicLong mNextFileId = new AtomicLong(1);
	private volatile boolean mTalking;
	private volatile byte[] mUploaded;

	public CameraDevice(String user, String pass) {
		mUser = user;
		mPass = pass;
	}

	public CameraDevice channels(int n) {
		mChannels = n;
		return this;
	}

	public CameraDevice audioOut(boolean on) {
		mAudioOut = on;
		return this;
	}

	// FrameInfo flags of the audio frames: bit 0 stereo, bit 1 16-bit, bits 2.. the rate index
	public CameraDevice audioFlags(int flags) {
		mAudioFlags = flags;
		return this;
	}

	public int start() throws IOException {
		mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Conn c = new Conn(mServer.accept());
					mConns.add(c);
					c.start();
				}
			} catch (IOException e) {
				// server closed
			}
		}, "CameraDevice-accept");
		accept.setDaemon(true);
		accept.start();
		return mServer.getLocalPort();
	}

	public void close() {
		try {
			mServer.close();
		} catch (IOException e) {
			// already closed
		}
		for (Conn c : mConns) {
			c.shut();
		}
	}

	public List<Integer> streamTypes() { return new ArrayList<>(mStreamTypes); }
	public int openStreams() { return mOpenStreams.get(); }
	public int talkFrames() { return mTalkFrames.get(); }
	public boolean talking() { return mTalking; }
	public List<Integer> ptzControls() { return new ArrayList<>(mPtz); }
	public List<Integer> replayCommands() { return new ArrayList<>(mReplayCmds); }
	public int logins() { return mLogins.get(); }
	public int heartbeats() { return mHeartbeats.get(); }
	public byte[] uploaded() { return mUploaded; }

	// the camera's file for a download name: over two chunks long, its bytes derived from the name
	public static byte[] fileFor(String name) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] f = new byte[2 * CHUNK + 100 + n.length];
		for (int i = 0; i < f.length; i++) {
			f[i] = (byte) (n[i % n.length] + i / n.length);
		}
		return f;
	}

	private static byte[] pack(Object... parts) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Object p : parts) {
			byte[] b = p instanceof byte[] ? (byte[]) p : CppStruct.toBuffer(p);
			bos.write(b, 0, b.length);
		}
		return bos.toByteArray();
	}

	private static String cstr(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	private static LocalDate date(STimeDay t) {
		return LocalDate.of(t.year, t.month, t.day);
	}

	private static long epoch(STimeDay t) {
		return LocalDateTime.of(t.year, t.month, t.day, t.hour, t.minute, t.second).toEpochSecond(ZoneOffset.UTC);
	}

	private static STimeDay timeDay(LocalDate d, int minuteOfDay) {
		STimeDay t = new STimeDay();
		t.year = (short) d.getYear();
		t.month = (byte) d.getMonthValue();
		t.day = (byte) d.getDayOfMonth();
		t.hour = (byte) (minuteOfDay / 60);
		t.minute = (byte) (minuteOfDay % 60);
		return t;
	}

	private static SAvEvent event(LocalDate d, int fromMinute, int toMinute) {
		SAvEvent e = new SAvEvent();
		e.stBeginTime = timeDay(d, fromMinute);
		e.stEndTime = timeDay(d, toMinute);
		e.event = 1;
		return e;
	}

	private static boolean recorded(LocalDate d) {
		return !d.isAfter(LocalDate.now()) && d.isAfter(LocalDate.now().minusDays(RECORD_DAYS));
	}

	// 792: a recorded day holds 2..5 half-hour clips, three hours apart
	private static List<SAvEvent> eventsOn(LocalDate d) {
		List<SAvEvent> l = new ArrayList<>();
		for (int k = 0; recorded(d) && k < 2 + d.getDayOfMonth() % 4; k++) {
			l.add(event(d, k * 180, k * 180 + 30));
		}
		return l;
	}

	// 2194: one whole-day entry for each recorded day in the asked range
	private static List<SAvEvent> daysBetween(LocalDate from, LocalDate to) {
		List<SAvEvent> l = new ArrayList<>();
		for (LocalDate d = LocalDate.now().minusDays(RECORD_DAYS - 1); recorded(d); d = d.plusDays(1)) {
			if (!d.isBefore(from) && !d.isAfter(to)) l.add(event(d, 0, 24 * 60 - 1));
		}
		return l;
	}

	private static byte[] videoFrame(int n, boolean key) {
		byte[] f = new byte[VIDEO_LEN];
		for (int i = 0; i < f.length; i++) {
			f[i] = (byte) (n + i);
			if (key && i < 512) f[i] ^= 0x73;
		}
		return f;
	}

	private static SMsgAVIoctrlPlayRecordResp playResp(int command, byte seq) {
		SMsgAVIoctrlPlayRecordResp r = new SMsgAVIoctrlPlayRecordResp();
		r.command = command;
		r.seq = seq;
		return r;
	}

	private static FrameInfo info(int codec, int flags, int cam, int strm, int seq, long utc, int n) {
		FrameInfo fi = new FrameInfo();
		fi.codec_id = (short) codec;
		fi.flags = (byte) flags;
		fi.cam_index = (byte) cam;
		fi.strm_id = (byte) strm;
		fi.onlineNum = (byte) seq;
		fi.utctime = (int) utc;
		fi.timestamp = n * FRAME_MS;
		return fi;
	}

	// one client session: its reader thread answers each request in turn
	private class Conn extends Thread {
		final Socket sock;
		final OutputStream out;
		boolean loggedIn;
		final Map<Integer, Thread> streams = new ConcurrentHashMap<>();
		volatile Replay replay;
		final Map<Long, Long> uploadSizes = new HashMap<>();
		final Map<Long, ByteArrayOutputStream> uploads = new HashMap<>();

		Conn(Socket s) throws IOException {
			setDaemon(true);
			sock = s;
			out = s.getOutputStream();
		}

		void send(int code, int code1, byte[] body) throws IOException {
			ByteBuffer bb = ByteBuffer.allocate(NetDev.HEAD_SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(NetDev.MAGIC).putInt(code).putInt(code1).putInt(body.length).put(body);
			synchronized (out) {
				out.write(bb.array());
				out.flush();
			}
		}

		void shut() {
			try {
				sock.close();
			} catch (IOException e) {
				// already closed
			}
			for (Thread t : streams.values()) t.interrupt();
			if (replay != null) replay.interrupt();
			mConns.remove(this);
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(sock.getInputStream());
				byte[] head = new byte[NetDev.HEAD_SIZE];
				while (true) {
					in.readFully(head);
					ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
					if (bb.getInt() != NetDev.MAGIC) break;
					int code = bb.getInt();
					bb.getInt();
					byte[] body = new byte[bb.getInt()];
					in.readFully(body);
					handle(code, body);
				}
			} catch (Exception e) {
				// connection gone or a request it could not read
			} finally {
				shut();
			}
		}

		void handle(int code, byte[] body) throws Exception {
			if (code == 496) {
				Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LOGIN_KEY, "AES"));
				VSMsgLoginReq req = CppStruct.fromBuffer(c.doFinal(body), VSMsgLoginReq.class);
				loggedIn = mUser.equals(cstr(req.user)) && mPass.equals(cstr(req.pass));
				if (loggedIn) mLogins.incrementAndGet();
				VSMsgGeneralResp resp = new VSMsgGeneralResp();
				resp.retsult = loggedIn ? 0 : -100;
				send(497, 0, pack(resp));
				return;
			}
			if (!loggedIn) return;

			switch (code) {
			case 2176: {
				SMsgAVIoctrlGetCapacityResp cap = new SMsgAVIoctrlGetCapacityResp();
				cap.suportChannelNum = mChannels;
				cap.suportAudioIn = 1;
				cap.suportAudioOut = (byte) (mAudioOut ? 1 : 0);
				cap.suportPTZ = 1;
				CppStruct.string2Bytes(cap.model, MODEL);
				byte[] json = ("{\"model\":\"" + MODEL + "\",\"channels\":" + mChannels
						+ ",\"audioOut\":" + mAudioOut + "}").getBytes(StandardCharsets.UTF_8);
				cap.jsonOffset = (byte) CppStruct.toBuffer(cap).length;
				cap.jsonLen = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(json.length + 1).array();
				send(2177, 0, pack(cap, json, new byte[1]));
			} break;
			case 511: {
				SMsgAVIoctrlAVStream req = CppStruct.fromBuffer(body, SMsgAVIoctrlAVStream.class);
				mStreamTypes.add((int) req.streamNo);
				stop(streams.remove(req.channel << 8 | req.streamNo));
				streams.put(req.channel << 8 | req.streamNo, stream(req));
			} break;
			case 767: {
				SMsgAVIoctrlAVStream req = CppStruct.fromBuffer(body, SMsgAVIoctrlAVStream.class);
				stop(streams.remove(req.channel << 8 | req.streamNo));
			} break;
			case 880: {
				SMsgAVIoctrlSetVideoModeReq req = CppStruct.fromBuffer(body, SMsgAVIoctrlSetVideoModeReq.class);
				mVideoMode.put(req.channel, req.mode);
				SMsgAVIoctrlSetVideoModeResp resp = new SMsgAVIoctrlSetVideoModeResp();
				resp.channel = req.channel;
				send(881, 0, pack(resp));
			} break;
			case 882: {
				SMsgAVIoctrlGetVideoModeReq req = CppStruct.fromBuffer(body, SMsgAVIoctrlGetVideoModeReq.class);
				SMsgAVIoctrlGetVideoModeResp resp = new SMsgAVIoctrlGetVideoModeResp();
				resp.channel = req.channel;
				resp.mode = mVideoMode.getOrDefault(req.channel, (byte) 0);
				send(883, 0, pack(resp));
			} break;
			case 848:
				mTalking = true;
				break;
			case 18:
				if (mTalking && CppStruct.fromBuffer(body, FrameInfo.class).codec_id == 138)
					mTalkFrames.incrementAndGet();
				break;
			case 849:
				mTalking = false;
				break;
			case 0x1001:
				mPtz.add((int) CppStruct.fromBuffer(body, SMsgAVIoctrlPtzCmd.class).control);
				break;
			case 792:
			case 2194: {
				SMsgAVIoctrlListEventReq req = CppStruct.fromBuffer(body, SMsgAVIoctrlListEventReq.class);
				List<SAvEvent> evs = code == 792 ? eventsOn(date(req.stStartTime))
						: daysBetween(date(req.stStartTime), date(req.stEndTime));
				SMsgAVIoctrlListEventResp resp = new SMsgAVIoctrlListEventResp();
				resp.channel = req.channel;
				resp.total = 1;
				resp.endflag = 1;
				resp.count = (byte) evs.size();
				send(code + 1, 0, pack(resp, pack(evs.toArray())));
			} break;
			case 794:
				replay(CppStruct.fromBuffer(body, SMsgAVIoctrlPlayRecord.class));
				break;
			case 2208: {
				VSMsgDownloadFileReq req = CppStruct.fromBuffer(body, VSMsgDownloadFileReq.class);
				byte[] file = fileFor(cstr(req.filename));
				VSMsgDownloadFileResp resp = new VSMsgDownloadFileResp();
				resp.fileSize = file.length;
				resp.file_id = req.file_id;
				send(2209, 0, pack(resp));
				for (int off = 0; off < file.length; off += CHUNK) {
					VSMsgFileTransmit t = new VSMsgFileTransmit();
					t.file_id = req.file_id;
					t.flag_end = (byte) (off + CHUNK >= file.length ? 1 : 0);
					send(2232, 0, pack(t, Arrays.copyOfRange(file, off, Math.min(off + CHUNK, file.length))));
				}
			} break;
			case 2210: {
				VSMsgUploadFileReq req = CppStruct.fromBuffer(body, VSMsgUploadFileReq.class);
				long id = mNextFileId.getAndIncrement();
				uploadSizes.put(id, req.fileSize);
				uploads.put(id, new ByteArrayOutputStream());
				VSMsgUploadFileResp resp = new VSMsgUploadFileResp();
				resp.file_id = id;
				send(2211, 0, pack(resp));
			} break;
			case 2232: {
				VSMsgFileTransmit t = CppStruct.fromBuffer(body, VSMsgFileTransmit.class);
				ByteArrayOutputStream data = uploads.get(t.file_id);
				if (data == null) break;
				int head = CppStruct.toBuffer(t).length;
				data.write(body, head, body.length - head);
				if (t.flag_end == 1) {
					uploads.remove(t.file_id);
					mUploaded = data.toByteArray();
					VSMsgFileTransmitResp resp = new VSMsgFileTransmitResp();
					resp.result = mUploaded.length == uploadSizes.remove(t.file_id) ? 0 : -1;
					resp.file_id = t.file_id;
					send(2233, 0, pack(resp));
				}
			} break;
			case 2236: {
				SMsgSubscribeReq req = CppStruct.fromBuffer(body, SMsgSubscribeReq.class);
				send(2237, 0, pack(new VSMsgGeneralResp()));
				if (req.event == SMsgSubscribeReq.SUBMSG_EVENT_AI) {
					int n = mAiEvents.incrementAndGet();
					byte[] ext = new byte[48 + n];
					for (int i = 0; i < ext.length; i++) ext[i] = (byte) (n * i);
					byte[] json = ("{\"event\":" + req.event + ",\"seq\":" + n + ",\"extLen\":" + ext.length
							+ ",\"time\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8);
					VSMsgAiHeader h = new VSMsgAiHeader();
					h.event = req.event;
					h.body_len = json.length + 1;
					h.ext_len = ext.length;
					send(19, 0, pack(h, json, new byte[1], ext));
				}
			} break;
			case 2216: {
				// an oval fence inside the picture
				SMsgGetAlarmRectResp rect = new SMsgGetAlarmRectResp();
				rect.width = FENCE_W;
				rect.height = FENCE_H;
				Object[] pts = new Object[64];
				for (int i = 0; i < pts.length; i++) {
					Point p = new Point();
					p.x = (int) (FENCE_W / 2 + FENCE_W / 4 * Math.cos(2 * Math.PI * i / pts.length));
					p.y = (int) (FENCE_H / 2 + FENCE_H / 4 * Math.sin(2 * Math.PI * i / pts.length));
					pts[i] = p;
				}
				send(2217, 0, pack(rect, pack(pts)));
			} break;
			case 2192:
				mHeartbeats.incrementAndGet();
				send(2193, 0, body);
				break;
			}
		}

		void replay(SMsgAVIoctrlPlayRecord req) throws IOException {
			mReplayCmds.add(req.command);
			Replay r = replay;
			if (req.command == 16) {
				if (r != null) r.interrupt();
				replay = new Replay(req);
				send(795, 0, pack(playResp(16, req.seq)));
				replay.start();
			} else if (r != null && req.command == 0) {
				r.paused = req.Param == 1;
			} else if (r != null && req.command == 6) {
				r.seek(epoch(req.stTimeDay));
			} else if (r != null && req.command == 1) {
				r.interrupt();
				replay = null;
			}
		}

		void stop(Thread t) throws InterruptedException {
			if (t != null) {
				t.interrupt();
				t.join(2000);
			}
		}

		// a live stream of one channel/stream: video every 40 ms, audio beside it when asked
		Thread stream(SMsgAVIoctrlAVStream req) {
			Thread t = new Thread(() -> {
				mOpenStreams.incrementAndGet();
				try {
					for (int n = 0; ; n++) {
						boolean key = n % KEY_EVERY == 0;
						long now = System.currentTimeMillis() / 1000;
						send(16, req.streamNo, pack(info(78, key ? 1 : 0, req.channel, req.streamNo, 0, now, n), videoFrame(n, key)));
						if (req.sendAudio != 0) {
							byte[] a = new byte[AUDIO_LEN];
							for (int i = 0; i < a.length; i++) a[i] = (byte) (n * 3 + i);
							send(16, req.streamNo, pack(info(138, mAudioFlags, req.channel, req.streamNo, 0, now, n), a));
						}
						Thread.sleep(FRAME_MS);
					}
				} catch (IOException | InterruptedException e) {
					// stopped, or the session is gone
				} finally {
					mOpenStreams.decrementAndGet();
				}
			}, "CameraDevice-stream");
			t.setDaemon(true);
			t.start();
			return t;
		}

		// a replayed clip from the asked time: frames of type 17 carrying the request's seq
		class Replay extends Thread {
			final SMsgAVIoctrlPlayRecord req;
			long startSec;
			int n;
			volatile boolean paused;

			Replay(SMsgAVIoctrlPlayRecord req) {
				setDaemon(true);
				this.req = req;
				startSec = epoch(req.stTimeDay);
			}

			synchronized void seek(long sec) {
				startSec = sec;
				n = 0;
				paused = false;
			}

			// sends the next frame, or the end of the clip (false)
			synchronized boolean step() throws IOException {
				if (n == CLIP_FRAMES) {
					send(795, 0, pack(playResp(7, req.seq)));
					return false;
				}
				boolean key = n % KEY_EVERY == 0;
				send(17, 0, pack(info(78, key ? 1 : 0, req.channel, 0, req.seq, startSec + n * FRAME_MS / 1000, n), videoFrame(n, key)));
				n++;
				return true;
			}

			@Override
			public void run() {
				try {
					do {
						Thread.sleep(FRAME_MS);
					} while (paused || step());
				} catch (IOException | InterruptedException e) {
					// stopped, or the session is gone
				}
			}
		}
	}
}
