/*
 * Manages one peer-to-peer device session through the IOTC and RDT APIs. connect stores the target
 * and starts a worker running TutkReciveRunnable, a state machine that opens a session by UID,
 * creates an RDT channel, starts a TutkSendRunnable, then receives through client_recv until that
 * returns, closes everything and, with auto-reconnect, tries again later. The send thread waits on
 * mCmdEvent, takes queued data from nextSendData and writes it with back-pressure. The threads
 * share s_fd, rdt_fd and the mRun and mSndRun flags. initSdk sets up the library; deinitSdk stops
 * pending connects and waits for every worker to finish before tearing it down.
 */
package com.vs98.tsapp.manager;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_RDT_Status;
import com.tutk.IOTC.St_SInfoEx;
import com.vs98.tsapp.Utils.CommonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NetDevTutk extends NetDev 
{
	private static final String TAG = "NetDevTutk";
	private static final int INVALID_VALUE = -1;
	private static final int RDT_PACKET_MAX_DATA_SIZE = 1280;
	private static final int RDT_CREATE_TIMEOUT = 10000;    //RDT构造超时时间，单位ms
	private static final int RECV_DATA_SIZE = 64 * 1024;    //接收数据临时缓冲区的大小
	private static final int BUF_SIZE = 512 * 1024;         //发送队列最大值
	private static final int DEF_DATA_CH = 0;               //数据频道
	private static final int RECONNECT_INTERVEL = 10;       //默认重连间隔时间，单位s
	/**
	 * Counts live receive workers across all instances; each run() increments it on entry and
	 * decrements it as its very last step, and deinitSdk polls it.
	 */
	private static final AtomicInteger s_con_num = new AtomicInteger();

	/**
	 * INVALID_VALUE means no open session; client_close resets it, and the connect state and
	 * getConnectInfo test for it.
	 */
	private int s_fd = INVALID_VALUE;     //连接ID
	private int rdt_fd = INVALID_VALUE;   //RDT通道ID

	//实现接收和发送线程
	private static class TutkReciveRunnable implements Runnable 
	{
		private static final int SYC_ST_CONNECT = 0; // 第一次连接或断开之后，等待重连的状态
		private static final int SYC_ST_CREAT_RDT = 1; //开启RDT模块的状态
		private static final int SYC_ST_SEND_THREAD = 2; //发送线程的状态 
		private static final int SYC_ST_RECV = 3;     // 接收状态

		private NetDevTutk owner;

		public TutkReciveRunnable(NetDevTutk owner) 
		{
			this.owner = owner;
		}

		//连接实现
		private int client_connect(String id) 
		{
			//IOTCAPIs   这个表示IOT cloud API。云服务有关的
			int sid = IOTCAPIs.IOTC_Get_SessionID();

			// A negative session ID is a failure; returning INVALID_VALUE makes the connect state
			// schedule another try.
			if (sid < 0) 
			{
				eLog(TAG, 0, "uid=%s, IOTC_Get_SessionID=%d", id, sid);
				return INVALID_VALUE;
			}

			int fd = IOTCAPIs.IOTC_Connect_ByUID_Parallel(id, sid);

			if (fd < 0) 
			{
				eLog(TAG, 0, "uid=%s, IOTC_Connect_ByUID_Parallel=%d", id, fd);
				return INVALID_VALUE;
			}

			return fd;
		}

		//关闭连接
		private void client_close() 
		{
			// Cleared before the channel is destroyed, so the send loops and readFully stop using
			// rdt_fd.
			owner.mSndRun = false;
			//防止重复调用  mNetEvent.onDisconnect
			boolean is_connect = (owner.s_fd != INVALID_VALUE);

			// Queued commands are dropped so they are not sent on a later session.
			owner.mCmdLock.lock();
			owner.mCmdList.clear();
			owner.mCmdLock.unlock();

			if (owner.rdt_fd != INVALID_VALUE) 
			{
				RDTAPIs.RDT_Destroy(owner.rdt_fd);
				owner.rdt_fd = INVALID_VALUE;
			}

			if (owner.s_fd != INVALID_VALUE) 
			{
				IOTCAPIs.IOTC_Session_Close(owner.s_fd);
				owner.s_fd = INVALID_VALUE;
			}

			// 10s后会重连
			if (owner.mAutoRecon) 
			{
				// The next attempt starts once now_sec() exceeds this value: a close at second 100
				// allows a retry from second 111.
				owner.mReconnTm = now_sec() + RECONNECT_INTERVEL;
			}
			else
			{
				owner.mRun = false; // 不自动重连：本次连接结束即退出
			}

			// is_connect was taken before s_fd was reset, so onDisconnect fires once per open
			// session; repeated closes do nothing more.
			if (is_connect && owner.mNetEvent != null) 
			{
				owner.mNetEvent.onDisconnect();
			}
		}

		@Override
		public void run() 
		{
			// Connecting, then channel creation, then starting the sender, then receiving. After
			// receiving, control returns to connecting.
			int status = SYC_ST_CONNECT;
			long now_tm;

			s_con_num.incrementAndGet();  //连接的客户端个数

			while (owner.mRun) 
			{
				switch (status) 
				{
				case SYC_ST_CONNECT:  //第一次连接或断开之后的连接
					now_tm = now_sec();

					// The first attempt is made at once; later ones wait for mReconnTm.
					if (owner.s_fd == INVALID_VALUE && now_tm > owner.mReconnTm) 
					{
						int fd = client_connect(owner.mAddr);

						if (fd != INVALID_VALUE) 
						{
							owner.s_fd = fd;
							status = SYC_ST_CREAT_RDT;
							// continue skips the one-second sleep, so channel creation starts at
							// once.
							continue;
						} 
						else 
						{
							// A failed attempt waits RECONNECT_INTERVEL seconds; the loop checks
							// again every second.
							owner.mReconnTm = now_tm + RECONNECT_INTERVEL;
						}
					}
					break;
				case SYC_ST_CREAT_RDT:  // 连接成功，构建RDT
					owner.rdt_fd = RDTAPIs.RDT_Create(owner.s_fd, RDT_CREATE_TIMEOUT, DEF_DATA_CH);
					if (owner.rdt_fd < 0) 
					{
						eLog(TAG, 0, "RDT_Create()=%d, error, sid:%d", owner.rdt_fd, owner.s_fd);
						// Closing the session as well leaves s_fd invalid, so the connect state
						// retries later, or the loop ends without auto-reconnect.
						client_close();
						status = SYC_ST_CONNECT;
						continue;
					}

					status = SYC_ST_SEND_THREAD;
					continue;
				case SYC_ST_SEND_THREAD:  //构建CREAT ——RDT成功之后，进行这一步
					// Set before the thread starts; otherwise its loop condition would fail at
					// once.
					owner.mSndRun = true;

					new Thread(new TutkSendRunnable(owner), String.format("%s(id=%s, ch=%d)", TutkSendRunnable.class.getSimpleName(), owner.mAddr, owner.mPort)).start();

					if (owner.mNetEvent != null) 
					{
						owner.mNetEvent.onConnect(owner.mAddr, owner.mPort);
					}

					status = SYC_ST_RECV;
					continue;
				case SYC_ST_RECV: //在本线程中接收数据
					owner.client_recv(TAG);
					// However receiving ended, handles are released and the machine goes back to
					// connecting.
					client_close(); // 确保资源关闭,因此这个时候不管是否真正关闭成功，都调用
					status = SYC_ST_CONNECT;
					continue;
				default:
					break;
				}

				// Reached only through break, which paces reconnect polling at one second.
				CommonUtils.msSleep(1000);
			}

			// Runs after disconnect() clears mRun, closing a session or RDT channel opened just
			// before; the counter decrement must be last so deinitSdk sees the thread as finished.
			client_close();
			owner.mRun = false;
			owner.clearSendData();
			s_con_num.decrementAndGet();
		}
	}

	private static class TutkSendRunnable implements Runnable 
	{
		private NetDevTutk owner;

		public TutkSendRunnable(NetDevTutk owner) 
		{
			this.owner = owner;
		}

		/**
		 * Loops while both flags hold. If over BUF_SIZE (512 KiB) is queued, it sleeps 5 ms,
		 * logging every 100th wait. A full buffer sleeps 50 ms and retries. Any other error or a
		 * cleared flag returns false.
		 */
		private boolean send_data(ByteBuffer data) 
		{
			St_RDT_Status rdtStatus = new St_RDT_Status();
			int warn_count = 0;

			while (owner.mRun && owner.mSndRun) 
			{
				int ret = RDTAPIs.RDT_Status_Check(owner.rdt_fd, rdtStatus);

				if (ret < 0) 
				{
					eLog(TAG, ret, "s_fd[%d], PPCS_Check_Buffer error", owner.s_fd);
					break;
				} 
				else if (rdtStatus.BufSizeInSendQueue > BUF_SIZE) // 1. 超出发送队列大小------
				{
					warn_count += 1;

					if ((warn_count % 100) == 0) 
					{
						eLog(TAG, warn_count, "s_fd[%d], Sending cache too many, SendQueue=%u", owner.s_fd, rdtStatus.BufSizeInSendQueue);
					}

					CommonUtils.msSleep(5);
				} 
				else // 没有超出发送队列大小
				{
					// Writes the whole backing array up to capacity, so each buffer from
					// nextSendData must be exactly the payload size.
					ret = RDTAPIs.RDT_Write(owner.rdt_fd, data.array(), data.capacity());

					if (ret >= 0) 
					{
						// Flushes only when no more commands wait, so back-to-back writes go out
						// together.
						if (owner.mCmdList.isEmpty()) // 没有命令
						{
							RDTAPIs.RDT_Flush(owner.rdt_fd);
						}

						return true;
					} 
					else if (ret == -10017) // 2. RDT_ER_SEND_BUFFER_FULL buf满
					{
						eLog(TAG, ret, "s_fd[%d], RDT_Write RDT_ER_SEND_BUFFER_FULL", owner.s_fd);
						CommonUtils.msSleep(50);
						warn_count = 0;
					} 
					else // 3. 发送出错
					{
						eLog(TAG, ret, "s_fd[%d], RDT_Write error", owner.s_fd);
						break;
					}
				}
			}

			return false;
		}

		@Override
		public void run() 
		{
			ByteBuffer data;

			while (owner.mRun && owner.mSndRun) 
			{
				try 
				{
					synchronized (owner.mCmdEvent) //同步
					{
						// The 500 ms limit lets the loop see cleared flags and pick up data queued
						// without a notify.
						owner.mCmdEvent.wait(500);
					}
				} 
				catch (InterruptedException e) 
				{
					break;
				}

				data = owner.nextSendData(); //确保数据已经转移到data临时缓冲区
				if (data == null)
				{
					continue;
				}

				if (!send_data(data)) 
				{
					// A failed send ends this thread and clears mSndRun, which also ends
					// readFully's loop.
					break;
				}
			}

			owner.mSndRun = false;
		}

	}

	@Override
	public boolean connect(String addr, int port, boolean autoRecon, CBNetEvent netEvent) 
	{
		// A second connect while the worker thread runs is refused.
		if (isRunning()) 
		{
			return false;
		}

		mAddr = addr;
		mPort = port;
		mAutoRecon = autoRecon;
		mNetEvent = netEvent;

		startReceiving(new TutkReciveRunnable(this), String.format("TutkDevThread(id=%s, ch=%d)", addr, port));

		return true;
	}

	@Override
	public void disconnect() 
	{
		// Only clears the flag; the receive worker notices it, closes the handles and exits.
		mRun = false;
	}

	/**
	 * The SDK calls report failure as a negative code.
	 */
	private static boolean sdkError(int code) 
	{
		return code < 0;
	}

	/**
	 * Reads exactly len bytes: the first read goes straight into buffer, later ones into tmp and
	 * are copied at off. With len 100 and a first read of 40, tmp gets 60 bytes and the next read
	 * lands at buffer[40]. Read timeouts retry, other errors throw, and cleared flags throw
	 * "connection stopped".
	 */
	@Override
	public void readFully(byte[] buffer, int len) throws IOException 
	{
		byte[] tmp = null;
		int off = 0;
		int rLen;

		while (this.mRun && this.mSndRun) 
		{
			if (off == 0) 
			{
				rLen = RDTAPIs.RDT_Read(this.rdt_fd, buffer, len, 2000);
			} 
			else 
			{
				rLen = RDTAPIs.RDT_Read(this.rdt_fd, tmp, Math.min(len, tmp.length), 2000);
			}

			if (rLen < 0) 
			{
				// 读超时(RDT_ER_TIMEOUT)，继续等待
				if (rLen == -10007) {
					continue;
				}

				throw new IOException(String.format("s_fd[%d], PPCS_Read error, code[%d]", this.s_fd, rLen));
			}

			if (off != 0) 
			{
				System.arraycopy(tmp, 0, buffer, off, rLen);
			}

			len -= rLen;
			if (len == 0) 
			{
				return;
			}

			off += rLen;

			if (tmp == null) 
			{
				tmp = new byte[Math.min(len, RECV_DATA_SIZE)];
			}
		}

		throw new IOException("connection stopped");
	}


	@Override
	public String getConnectInfo() 
	{
		//判断 成功连接标志位，s_fd值
		if (this.mRun && this.s_fd != INVALID_VALUE) 
		{
			St_SInfoEx Sinfo = new St_SInfoEx();
			int rC = IOTCAPIs.IOTC_Session_Check_Ex(this.s_fd, Sinfo);
			
			if (!sdkError(rC))
			{
				// 0: 点对点连接模式Device  LAN: 设备的IP  WAN：外网的IP
				String[] conId = {"P2P", "R_U", "LAN"};

				if (Sinfo.Mode != 1) //非R_U模式
				{
					return String.format("%s://%s", conId[Sinfo.Mode], Sinfo.getRemoteIP());
				} 
				else 
				{
					//  Remote clients using LAN IP to connet to R_U mode device.
					return String.format("%s://%s/%s", conId[Sinfo.Mode], Sinfo.getRemoteIP(), Sinfo.getRemoteWANIP());
				}
			}
		}

		return "";
	}

	/**
	 * Alive timeout and channel count are set before IOTC_Initialize2, packet size and connection
	 * timeouts after it, then RDT is initialized; it returns false at the first failure.
	 */
	public static boolean initSdk() 
	{
		int rC;

		iLog(TAG, "initSdk");

		IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(10);

		RDTAPIs.RDT_Set_Max_Channel_Number(100);  //最大设置值100

		rC = IOTCAPIs.IOTC_Initialize2(0);

		if (sdkError(rC)) 
		{
			eLog(TAG, rC, "IOTC_Initialize2()");
			return false;
		}

		IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(30*1000);  // P2P连接超时
		IOTCAPIs.IOTC_Setup_LANConnection_Timeout(5000);
		RDTAPIs.RDT_Set_MaxPacketDataSize(RDT_PACKET_MAX_DATA_SIZE);

		rC = RDTAPIs.RDT_Initialize();

		if (sdkError(rC)) 
		{
			eLog(TAG, rC, "RDT_Initialize()");
			return false;
		}

		return true;
	}

	/**
	 * Aborts pending connects so workers can end, then polls every 200 ms with no time limit until
	 * s_con_num is zero. RDT is torn down before IOTC.
	 */
	public static void deinitSdk() {
		iLog(TAG, "deinitSdk");

		IOTCAPIs.IOTC_Connect_Stop();

		while (s_con_num.get() > 0) 
		{
			CommonUtils.msSleep(200);
		}
		RDTAPIs.RDT_DeInitialize();
		IOTCAPIs.IOTC_DeInitialize();
	}
}
