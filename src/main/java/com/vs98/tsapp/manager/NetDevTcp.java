/*
 * Implements NetDev over a plain TCP socket. A receive thread connects to addr and port, starts a
 * send thread, reports onConnect and stays in client_recv until it returns; it then closes the
 * streams and either waits RECONNECT_INTERVEL seconds to reconnect or stops. The send thread
 * writes each queued packet's backing array to mOutputStream, and readFully reads from
 * mInputStream. mRun and mSndRun are the shared stop flags, and disconnect() also closes the
 * socket so a blocked read returns.
 */
package com.vs98.tsapp.manager;

import android.util.Log;

import com.vs98.tsapp.Utils.CommonUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class NetDevTcp extends NetDev {

    private static final String TAG = "sdkDemo.NetDevTcp";
    private static final int RECONNECT_INTERVEL = 10;			// 10 seconds

    /**
     * volatile because disconnect() reads it from another thread to close it.
     */
    private volatile Socket mSocket;
    /**
     * Null while no connection is open; client_close uses it to decide whether onDisconnect is
     * due.
     */
    private DataInputStream mInputStream;
    private DataOutputStream mOutputStream;

    @Override
    public boolean connect(String addr, int port, boolean auto_recon, CBNetEvent net_event) {
        // A second call while the previous receive thread still runs is refused.
        if(isRunning()){
            return false;
        }

        mAddr = addr;
        mPort = port;
        mAutoRecon = auto_recon;
        mNetEvent = net_event;

        startReceiving(new TcpReciveRunnable(this), String.format("TcpDevThread(id=%s, ch=%d)", addr, port));
        return true;
    }

    @Override
    public void disconnect() {
        mRun = false;
        // closing the socket wakes a receive thread blocked in its read, so an idle connection ends too
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                eLog(TAG, 0, ex.getMessage());
            }
        }
    }

    @Override
    public void readFully(byte[] buffer, int len) throws IOException {
        // Blocks until len bytes arrive; DataInputStream raises EOFException at end of stream, and
        // a closed socket makes the read fail with IOException.
        mInputStream.readFully(buffer, 0, len);
    }

    @Override
    public String getConnectInfo() {
        // The address alone, without the port.
        return mRun ? mAddr : "";
    }

    private static class TcpReciveRunnable implements Runnable {

        private static final int SYC_ST_CONNECT = 0;
        private static final int SYC_ST_SEND_THREAD = 2;
        private static final int SYC_ST_RECV = 3;

        private NetDevTcp owner;

        public TcpReciveRunnable(NetDevTcp owner) {
            this.owner = owner;
        }

        /**
         * Closes both streams and then the socket, only logging close errors, and nulls each field
         * so the CONNECT state sees mSocket null and tries again.
         */
        private void client_close() {
            owner.mSndRun = false;
            // A connection counts as reported only when its input stream exists, so a failed
            // connect fires no onDisconnect.
            boolean is_conn = (owner.mInputStream != null);

            owner.mCmdLock.lock();
            owner.mCmdList.clear();
            owner.mCmdLock.unlock();

            if (owner.mInputStream != null) {
                try {
                    owner.mInputStream.close();
                } catch (IOException ex) {
                    eLog(TAG, 0, ex.getMessage());
                    Log.d(TAG, "94: ");
                }
                owner.mInputStream = null;
            }

            if (owner.mOutputStream != null) {
                try {
                    owner.mOutputStream.close();
                } catch (IOException ex) {
                    eLog(TAG, 0, ex.getMessage());
                    Log.d(TAG, "102: ");
                }
                owner.mOutputStream = null;
            }

            if (owner.mSocket != null) {
                try {
                    owner.mSocket.close();
                } catch (IOException ex) {
                    eLog(TAG, 0, ex.getMessage());
                    Log.d(TAG, "111: ");
                }
                owner.mSocket = null;
            }

            if (owner.mAutoRecon) {
                // Closed at time 200 means the next connect runs once now_sec() exceeds 210.
                owner.mReconnTm = now_sec() + RECONNECT_INTERVEL;
            } else {
                owner.mRun = false;     // no auto reconnect: the loop ends with this connection
            }

            if (is_conn && owner.mNetEvent != null) {
                owner.mNetEvent.onDisconnect();
            }
        }

        @Override
        public void run() {
            int status = SYC_ST_CONNECT;
            while (owner.mRun) {
                switch (status) {
                    case SYC_ST_CONNECT: {
                        status = SYC_ST_CONNECT;
                        long now_tm = now_sec();
                        if (owner.mSocket == null && now_tm > owner.mReconnTm) {
                            Socket socket = null;
                            try {
                                socket = new Socket(owner.mAddr, owner.mPort);
                                Log.d(TAG, "owner.mAddr = : " + owner.mAddr);
                                Log.d(TAG, "owner.mPort = : " + owner.mPort);
                                // Keep-alive, a 64 KiB send buffer and no Nagle delay are set
                                // before the streams are wrapped.
                                socket.setKeepAlive(true);
                                socket.setSendBufferSize(0x10000);
                                socket.setTcpNoDelay(true);

                                owner.mInputStream = new DataInputStream(socket.getInputStream());
                                owner.mOutputStream = new DataOutputStream(socket.getOutputStream());
                            } catch (IOException ex) {
                                // Any step after the socket opened can fail; the partial streams
                                // and the socket are closed here before the retry is pushed back
                                // RECONNECT_INTERVEL seconds.
                                if (owner.mInputStream != null) {
                                    try {
                                        owner.mInputStream.close();
                                    } catch (IOException e) {
                                        eLog(TAG, 0, ex.getMessage());
                                        Log.d(TAG, "154: ");
                                    }
                                    owner.mInputStream = null;
                                }

                                if (owner.mOutputStream != null) {
                                    try {
                                        owner.mOutputStream.close();
                                    } catch (IOException e) {
                                        eLog(TAG, 0, ex.getMessage());
                                        Log.d(TAG, "162: ");
                                    }
                                    owner.mOutputStream = null;
                                }

                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        eLog(TAG, 0, ex.getMessage());
                                        Log.d(TAG, "180: ");
                                    }
                                }

                                owner.mReconnTm = now_tm + RECONNECT_INTERVEL;
                                eLog(TAG, 0, ex.getMessage());
                                Log.d(TAG, "174: ");
                                CommonUtils.msSleep(1000);
                                continue;
                            }

                            // Published only after both streams exist, so a non-null mSocket means
                            // a usable connection.
                            owner.mSocket = socket;
                            status = SYC_ST_SEND_THREAD;
                            continue;
                        }

                        CommonUtils.msSleep(1000);
                        continue;
                    }
                    case SYC_ST_SEND_THREAD: {
                        status = SYC_ST_RECV;
                        // Set before the sender starts so its loop condition already holds when it
                        // enters.
                        owner.mSndRun = true;
                        Thread send_thread = new Thread(new TcpSendRunnable(owner), String.format("TcpSendRunnable(id=%s, ch=%d)", owner.mAddr, owner.mPort));
                        send_thread.start();
                        if (owner.mNetEvent != null) {
                            owner.mNetEvent.onConnect(owner.mAddr, owner.mPort);
                        }
                        continue;
                    }
                    case SYC_ST_RECV: {
                        // Once client_recv returns, the connection is closed and the state goes
                        // back to CONNECT.
                        Log.d(TAG, ": client_recv =  " + owner.client_recv(TAG));
                        status = SYC_ST_CONNECT;
                        client_close();
                    }
                }
            }

            // closes what the loop left open when disconnect() stopped it, reporting a connection it had reported
            client_close();
            owner.mRun = false;
            owner.clearSendData();
        }
    }

    private static class TcpSendRunnable implements Runnable {

        private NetDevTcp owner;

        public TcpSendRunnable(NetDevTcp owner){
            this.owner = owner;
        }

        @Override
        public void run() {
            // Also stops once client_close has nulled the output stream.
            while(owner.mRun && owner.mSndRun && owner.mOutputStream != null){
                try {
                    synchronized (owner.mCmdEvent){
                        owner.mCmdEvent.wait(500);
                    }
                } catch (InterruptedException e) {
                    break;
                }

                ByteBuffer packet = owner.nextSendData();
                if (packet == null) {
                    continue;
                }

                try {
                    // Writes the whole backing array; position and limit play no part.
                    owner.mOutputStream.write(packet.array());
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    break;
                }
            }

            owner.mSndRun = false;
        }
    }

}
