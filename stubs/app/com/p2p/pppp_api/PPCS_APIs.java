// Stands in for the CS2 PPCS native P2P SDK (libPPCS_API): a session is a plain TCP socket to the
// camera stand-in on loopback, whose host:port is found in the system property "p2p.<device ID>".
package com.p2p.pppp_api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PPCS_APIs {

    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_FAIL_TO_RESOLVE_NAME = -7;
    public static final int ERROR_PPCS_INVALID_PREFIX = -8;
    public static final int ERROR_PPCS_ID_OUT_OF_DATE = -9;
    public static final int ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE = -10;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_TIMEOUT = -13;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_PPCS_REMOTE_SITE_BUFFER_FULL = -15;
    public static final int ERROR_PPCS_USER_LISTEN_BREAK = -16;
    public static final int ERROR_PPCS_MAX_SESSION = -17;
    public static final int ERROR_PPCS_UDP_PORT_BIND_FAILED = -18;
    public static final int ERROR_PPCS_USER_CONNECT_BREAK = -19;
    public static final int ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY = -20;
    public static final int ERROR_PPCS_INVALID_APILICENSE = -21;
    public static final int ERROR_PPCS_FAIL_TO_CREATE_THREAD = -22;
    public static final int ERROR_PPCS_INVALID_DSK = -23;
    public static final int ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY = -24;
    public static final int ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY = -25;

    private static final Map<Integer, Socket> sessions = new ConcurrentHashMap<Integer, Socket>();
    private static int nextHandle = 0;
    private static boolean initialized = false;

    /**
     * Only sets a flag and ignores the parameter. No other call in this stub checks the flag, so
     * connect, read and write work without initializing, unlike the SDK, which answers
     * ERROR_PPCS_NOT_INITIALIZED.
     */
    public static synchronized int PPCS_Initialize(byte[] parameter) {
        if (initialized) {
            return ERROR_PPCS_ALREADY_INITIALIZED;
        }
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static synchronized int PPCS_DeInitialize() {
        initialized = false;
        return ERROR_PPCS_SUCCESSFUL;
    }

    // The only network is loopback: reachable, no NAT, both addresses the loopback one.
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        info.bFlagInternet = 1;
        info.bFlagHostResolved = 1;
        info.bFlagServerHello = 1;
        info.NAT_Type = 0;
        info.MyLanIP = ip;
        info.MyWanIP = ip;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * enableLanSearch, udpPort and serverString are ignored here. The device is found only through
     * the system property, and there is no P2P server or LAN search as in the SDK.
     */
    public static int PPCS_ConnectByServer(String did, byte enableLanSearch, int udpPort, String serverString) {
        String addr = System.getProperty("p2p." + did);
        if (addr == null) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        int colon = addr.lastIndexOf(':');
        Socket s;
        try {
            s = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
            s.setTcpNoDelay(true);
        } catch (IOException e) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        synchronized (PPCS_APIs.class) {
            sessions.put(nextHandle, s);
            return nextHandle++;
        }
    }

    // Reads up to size[0] bytes within timeoutMs; size[0] becomes the count read, also on timeout.
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        // The channel argument is ignored in this stub, in PPCS_Write as well, so every channel of
        // a session shares one socket byte stream instead of the SDK's separate per-channel data.
        int want = size[0];
        size[0] = 0;
        Socket s = sessions.get(handle);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (size[0] < want) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return ERROR_PPCS_TIME_OUT;
                }
                s.setSoTimeout((int) left);
                int n = s.getInputStream().read(buf, size[0], want - size[0]);
                if (n < 0) {
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
                size[0] += n;
            }
            return ERROR_PPCS_SUCCESSFUL;
        } catch (SocketTimeoutException e) {
            return ERROR_PPCS_TIME_OUT;
        } catch (IOException e) {
            return s.isClosed() ? ERROR_PPCS_SESSION_CLOSED_CALLED : ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
    }

    public static int PPCS_Write(int handle, byte channel, byte[] buf, int size) {
        Socket s = sessions.get(handle);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        try {
            s.getOutputStream().write(buf, 0, size);
            return size;
        } catch (IOException e) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
    }

    // Writes go straight to the socket, so nothing waits in a send queue.
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        if (!sessions.containsKey(handle)) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        writeSize[0] = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Socket s = sessions.get(handle);
        if (s == null || s.isClosed()) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        info.Mode = 0;
        info.RemoteIP = s.getInetAddress().getHostAddress();
        info.MyWanIP = s.getLocalAddress().getHostAddress();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int handle) {
        Socket s = sessions.remove(handle);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        try {
            s.close();
        } catch (IOException e) {
            // already gone
        }
        return ERROR_PPCS_SUCCESSFUL;
    }
}
