// Stands in for the TUTK RDT native SDK (libRDTAPIs): an RDT channel is the byte stream of its
// IOTC session's TCP socket to the camera stand-in on loopback (found through the "p2p.<UID>"
// system property, see IOTCAPIs).
package com.tutk.IOTC;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RDTAPIs
{
	private static final int RDT_ER_TIMEOUT = -10007;
	private static final int RDT_ER_INVALID_RDT_ID = -10008;  // unknown handle or session
	private static final int RDT_ER_REMOTE_ABORT = -10010;    // EOF or broken socket

	private static final Map<Integer, Socket> channels = new ConcurrentHashMap<Integer, Socket>();
	private static int nextRdt = 0;

	public static int RDT_Initialize() { return 0; }
	public static int RDT_DeInitialize() { return 0; }
	public static int RDT_Set_Max_Channel_Number(int max) { return 0; }
	public static int RDT_Set_MaxPacketDataSize(int size) { return 0; }

	public static synchronized int RDT_Create(int sid, int timeoutMs, int channel)
	{
		// Returns at once, ignoring timeout and channel; the SDK waits for the peer's matching
		// RDT_Create.
		Socket s = IOTCAPIs.sessions.get(sid);
		if (s == null)
		{
			return RDT_ER_INVALID_RDT_ID;
		}

		channels.put(nextRdt, s);
		return nextRdt++;
	}

	public static int RDT_Read(int rdt, byte[] buf, int len, int timeoutMs)
	{
		Socket s = channels.get(rdt);
		if (s == null)
		{
			return RDT_ER_INVALID_RDT_ID;
		}

		try
		{
			s.setSoTimeout(timeoutMs);
			int n = s.getInputStream().read(buf, 0, len);
			return n < 0 ? RDT_ER_REMOTE_ABORT : n;
		}
		catch (SocketTimeoutException e)
		{
			return RDT_ER_TIMEOUT;
		}
		catch (IOException e)
		{
			return RDT_ER_REMOTE_ABORT;
		}
	}

	public static int RDT_Write(int rdt, byte[] buf, int len)
	{
		Socket s = channels.get(rdt);
		if (s == null)
		{
			return RDT_ER_INVALID_RDT_ID;
		}

		try
		{
			s.getOutputStream().write(buf, 0, len);
			return len;
		}
		catch (IOException e)
		{
			return RDT_ER_REMOTE_ABORT;
		}
	}

	// Writes go straight to the socket, so there is nothing left to flush.
	public static int RDT_Flush(int rdt) { return channels.containsKey(rdt) ? 0 : RDT_ER_INVALID_RDT_ID; }

	public static int RDT_Status_Check(int rdt, St_RDT_Status status)
	{
		Socket s = channels.get(rdt);
		if (s == null || s.isClosed())
		{
			return RDT_ER_INVALID_RDT_ID;
		}

		status.BufSizeInSendQueue = 0;
		return 0;
	}

	// Abort and Destroy both end the channel and its socket, waking a reader blocked on it.
	public static int RDT_Abort(int rdt) { return RDT_Destroy(rdt); }

	public static int RDT_Destroy(int rdt)
	{
		Socket s = channels.remove(rdt);
		if (s == null)
		{
			return RDT_ER_INVALID_RDT_ID;
		}

		// Also ends the IOTC session's socket, unlike the SDK.
		IOTCAPIs.close(s);
		return 0;
	}
}
