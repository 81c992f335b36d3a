// Stands in for the TUTK IOTC native SDK (libIOTCAPIs): a session is a plain TCP socket to the
// camera stand-in on loopback, whose host:port is found in the system property "p2p.<UID>".
package com.tutk.IOTC;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IOTCAPIs
{
	private static final int ER_INVALID_SID = -14;       // unknown or closed session
	private static final int ER_CONNECT_FAILED = -13;    // refused, timed out or stopped
	private static final int ER_CAN_NOT_FIND_DEVICE = -19; // no "p2p.<UID>" setting
	private static final int MODE_LAN = 2;

	static final Map<Integer, Socket> sessions = new ConcurrentHashMap<Integer, Socket>();
	private static final Set<Socket> pending = ConcurrentHashMap.newKeySet();
	private static int nextSid = 0;
	private static int lanTimeoutMs = 5000;

	public static int IOTC_Initialize2(int udpPort) { return 0; }
	public static int IOTC_DeInitialize() { return 0; }
	/**
	 * Alive and P2P timeouts are ignored; only the LAN timeout bounds a connect here.
	 */
	public static int IOTC_Setup_Session_Alive_Timeout(int sec) { return 0; }
	public static int IOTC_Setup_P2PConnection_Timeout(int ms) { return 0; }

	public static int IOTC_Setup_LANConnection_Timeout(int ms)
	{
		lanTimeoutMs = ms;
		return 0;
	}

	public static synchronized int IOTC_Get_SessionID() { return nextSid++; }

	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid)
	{
		String addr = System.getProperty("p2p." + uid);
		if (addr == null)
		{
			return ER_CAN_NOT_FIND_DEVICE;
		}

		int colon = addr.lastIndexOf(':');
		Socket s = new Socket();
		pending.add(s);
		try
		{
			s.connect(new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1))), lanTimeoutMs);
			s.setTcpNoDelay(true);
		}
		catch (IOException e)
		{
			close(s);
			return ER_CONNECT_FAILED;
		}
		finally
		{
			pending.remove(s);
		}

		sessions.put(sid, s);
		return sid;
	}

	// Pending connects see their socket closed and give up.
	public static void IOTC_Connect_Stop()
	{
		for (Socket s : pending)
		{
			close(s);
		}
	}

	public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info)
	{
		Socket s = sessions.get(sid);
		if (s == null || s.isClosed())
		{
			return ER_INVALID_SID;
		}

		// Always LAN here, whatever route the SDK would take.
		info.Mode = MODE_LAN;
		info.RemoteIP = s.getInetAddress().getHostAddress();
		info.RemoteWANIP = info.RemoteIP;
		return 0;
	}

	public static void IOTC_Session_Close(int sid)
	{
		Socket s = sessions.remove(sid);
		if (s != null)
		{
			close(s);
		}
	}

	static void close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
			// already gone
		}
	}
}
