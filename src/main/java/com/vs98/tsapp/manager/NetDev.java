/*
 * Keeps the send queue, message framing and receive loop that the concrete transports build on;
 * subclasses supply connect, disconnect, readFully and getConnectInfo. sendData and sendData2
 * build one header-plus-body packet, add it to mCmdList under mCmdLock, then wake a thread waiting
 * on mCmdEvent, and the sending side drains that list with nextSendData in arrival order.
 * client_recv, which runs on the thread started by startReceiving, reads each header and then its
 * body through readFully, and passes stream frames to onStreamRead and every other message to
 * onRead. Packets are queued only while both mRun and mSndRun are set.
 */
package com.vs98.tsapp.manager;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the three transports (NetDevTcp, NetDevTutk, NetDevSy): the send queue, the framing and
 * the receive loop they share.
 *
 * Every message, both ways, is one header followed by its body; all fields little-endian:
 * <pre>
 *   offset 0  int  MAGIC (0x38395356, "VS98")
 *   offset 4  int  msgCode   (496 login, 2176 capability, 511/767 stream, 16 live frame, ...)
 *   offset 8  int  msgCode1  (0 from the client; for frames the stream id)
 *   offset 12 int  body length in bytes (0: no body)
 *   offset 16      body
 * </pre>
 * The body of a stream frame (msgCode 16 live, 17 replay) is a CppStruct.FrameInfo (16 bytes)
 * followed by the frame itself.
 */
public abstract class NetDev {
	public static final int MAGIC = 0x38395356;
	public static final int HEAD_SIZE = 16;
	private static final int FRAME_INFO_SIZE = 16;

	public interface CBNetEvent {
		void onConnect(String id, int remoteVer);
		void onDisconnect();
		void onRead(int msgCode, int msgCode1, byte[] body, int length);
		void onStreamRead(int msgType, int strmID, byte[] buffer, int bufSize, byte[] frame, int frameSize);
	}

	/**
	 * Cleared to stop client_recv, which checks it once per message, and required by sendData2
	 * along with mSndRun.
	 */
	protected volatile boolean mRun = false;
	/**
	 * Not set anywhere in this class; sendData2 queues nothing until a subclass sets it.
	 */
	protected volatile boolean mSndRun = false;
	// the receive thread of the last connect()
	private Thread mRecThread;
	protected String mAddr;
	protected int mPort;
	protected boolean mAutoRecon;
	protected CBNetEvent mNetEvent;
	protected long mReconnTm = 0;
	/**
	 * Guards every access to mCmdList, because packets are added by callers' threads and removed
	 * by the sending thread.
	 */
	protected final ReentrantLock mCmdLock = new ReentrantLock();
	protected final List<ByteBuffer> mCmdList = new ArrayList<ByteBuffer>();
	/**
	 * Monitor notified after each queued packet so a sender waiting on it can wake and call
	 * nextSendData.
	 */
	protected final Object mCmdEvent = new Object();

	public abstract boolean connect(String addr, int port, boolean auto_recon, CBNetEvent net_event);
	public abstract void disconnect();
	public abstract void readFully(byte[] buffer, int len) throws IOException;
	public abstract String getConnectInfo();

	/**
	 * Wall-clock time truncated to whole seconds, for example 1700000000999 ms gives 1700000000.
	 */
	public static long now_sec() {
		return System.currentTimeMillis() / 1000;
	}

	public void clearSendData() {
		// Drops packets that are queued but not yet taken by nextSendData; a packet already taken
		// is not affected.
		mCmdLock.lock();
		mCmdList.clear();
		mCmdLock.unlock();
	}

	// connect() refuses while the last connection runs or its receive thread is still alive
	protected boolean isRunning() {
		return mRun || (mRecThread != null && mRecThread.isAlive());
	}

	// mRun is set here, not in the thread, so a disconnect() right after connect() is not undone
	protected void startReceiving(Runnable receiver, String name) {
		mRun = true;
		mRecThread = new Thread(receiver, name);
		mRecThread.start();
	}

	// the next queued packet, or null when none is queued
	public ByteBuffer nextSendData() {
		mCmdLock.lock();
		// Always takes index 0, so packets leave in the same order sendData2 queued them.
		ByteBuffer packet = mCmdList.isEmpty() ? null : mCmdList.remove(0);
		mCmdLock.unlock();
		return packet;
	}

	public boolean sendData(int msgCode, int msgCode1, byte[] body) {
		return sendData2(msgCode, msgCode1, null, body);
	}

	// head and body go out as one message body; either may be null
	public boolean sendData2(int msgCode, int msgCode1, byte[] head, byte[] body) {
		// Returns false without queuing anything, so callers can tell that a message was dropped
		// while the link is down.
		if (!mRun || !mSndRun) {
			return false;
		}
		int headLen = (head == null) ? 0 : head.length;
		int bodyLen = (body == null) ? 0 : body.length;
		// The buffer is exactly header plus payload, so it is full after the puts, with its
		// position at the end; for example, a 16-byte head and a 100-byte body give 132 bytes.
		ByteBuffer packet = ByteBuffer.allocate(HEAD_SIZE + headLen + bodyLen).order(ByteOrder.LITTLE_ENDIAN);
		// The length field counts head and body together, so the receiver reads them as one body,
		// 116 bytes in the example.
		packet.putInt(MAGIC).putInt(msgCode).putInt(msgCode1).putInt(headLen + bodyLen);
		if (head != null) packet.put(head);
		if (body != null) packet.put(body);

		// The packet is queued before the notify, so a woken sender always finds it in the list.
		mCmdLock.lock();
		mCmdList.add(packet);
		mCmdLock.unlock();
		synchronized (mCmdEvent) {
			mCmdEvent.notify();
		}
		return true;
	}

	/**
	 * Runs on the receive thread: reads whole messages until a read fails or the run stops.
	 * Returns 0 when stopped, -1 after a read error.
	 */
	protected int client_recv(String tag) {
		byte[] head = new byte[HEAD_SIZE];
		try {
			while (mRun) {
				// Blocks until a whole header has arrived; the loop checks mRun only between
				// messages.
				readFully(head, HEAD_SIZE);
				ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				// A wrong first field ends the loop through the catch below, because the rest of
				// the stream can no longer be aligned to headers.
				if (bb.getInt() != MAGIC) {
					throw new IOException("bad message header");
				}
				int msgCode = bb.getInt();
				int msgCode1 = bb.getInt();
				int len = bb.getInt();
				// Allocated even when len is 0, so onRead always gets a non-null array.
				byte[] body = new byte[len];
				if (len > 0) {
					readFully(body, len);
				}
				// For example, a live frame with len 1040 gives a 16-byte info array and a
				// 1024-byte frame; a frame message shorter than 16 bytes goes to onRead unsplit.
				if ((msgCode == 16 || msgCode == 17) && len >= FRAME_INFO_SIZE) {
					byte[] info = Arrays.copyOf(body, FRAME_INFO_SIZE);
					byte[] frame = Arrays.copyOfRange(body, FRAME_INFO_SIZE, len);
					mNetEvent.onStreamRead(msgCode, msgCode1, info, info.length, frame, frame.length);
				} else {
					mNetEvent.onRead(msgCode, msgCode1, body, len);
				}
			}
		} catch (IOException e) {
			// Every read failure is logged with code -1 and ends the loop, including the
			// bad-header case.
			eLog(tag, -1, "client_recv: %s", e.getMessage());
			return -1;
		}
		return 0;
	}

	protected static void eLog(String tag, int ec, String fmt, Object... args) {
		Log.w(tag, "eLog: errCode[" + ec + "], " + format(fmt, args));
	}

	protected static void iLog(String tag, String fmt, Object... args) {
		Log.i(tag, "iLog: " + format(fmt, args));
	}

	// the transports' formats are C-style (%u) and some messages are null
	private static String format(String fmt, Object... args) {
		try {
			return String.format(String.valueOf(fmt), args);
		} catch (IllegalFormatException e) {
			return fmt + " " + Arrays.toString(args);
		}
	}
}
