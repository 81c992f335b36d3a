/*
 * Implements the NetDev transport over the PPCS peer-to-peer SDK. connect() records the target and
 * starts a receive thread whose state machine opens a session by device id, starts a send thread,
 * reports onConnect, then stays in client_recv until it returns and the session is closed. The
 * send thread takes queued packets from nextSendData() and writes them on data channel 0, while
 * readFully() is the blocking read on the same session. Both threads share s_fd and the mRun and
 * mSndRun flags, and clearing either flag stops the loops that test it. The static initSdk() must
 * run before any connection, and deinitSdk() waits until every receive thread counted in s_con_num
 * has ended.
 */
package com.vs98.tsapp.manager;

import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.vs98.tsapp.Utils.CommonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NetDevSy extends NetDev {

    private static final String TAG = "NetDevSy";
    private static final int INVALID_VALUE = -1;
    /**
     * Upper bound in bytes on the scratch buffer readFully allocates to continue a partial read.
     */
    private static final int RECV_DATA_SIZE = 0x10000;
    private static final int RECONNECT_INTERVEL = 10;			// 10 seconds
    /**
     * Data channel used for every read, write and buffer check on a session.
     */
    private static final byte SY_DEF_DATA_CH = 0x00;

    /**
     * Number of receive threads currently inside run(); deinitSdk waits for it to reach zero
     * before deinitializing the SDK.
     */
    private static final AtomicInteger s_con_num = new AtomicInteger();

    /**
     * Session handle from PPCS_ConnectByServer, or INVALID_VALUE while no session is open; the
     * receive thread writes it, and the send thread and readFully read it.
     */
    private int s_fd = INVALID_VALUE;

    @Override
    public boolean connect(String addr, int port, boolean auto_recon, CBNetEvent net_event) {
        // A second call while the previous receive thread still runs is refused rather than
        // replacing its target.
        if(isRunning()){
            return false;
        }

        mAddr = addr;
        mPort = port;
        mAutoRecon = auto_recon;
        mNetEvent = net_event;

        startReceiving(new SyReciveRunnable(this), String.format("SyReciveRunnable(id=%s, ch=%d)", addr, port));
        return true;
    }

    @Override
    public void disconnect() {
        // Only clears the flag; the receive thread, readFully and the send loop each stop at their
        // next check of mRun, so shutdown can lag by a read or wait timeout.
        mRun = false;
    }

    @Override
    public void readFully(byte[] buffer, int len) throws IOException {
        // Scratch buffer for reads after the first, allocated only once a first read comes back
        // short.
        byte[] data = null;
        int[] sizeP2P = new int[1];
        int read_len = 0;
        int total_read_len = 0;

        // Fills exactly len bytes into buffer or throws; a timeout with nothing read just
        // loops, so the call blocks until data, an SDK error or a stop flag.
        while(mRun && mSndRun) {
            // nothing read yet: read straight into the caller's buffer
            if(0 == total_read_len){
                sizeP2P[0] = len;
                read_len = PPCS_APIs.PPCS_Read(s_fd, SY_DEF_DATA_CH, buffer, sizeP2P, 2 * 1000);
            }else{
                // Later reads land in data and are capped by its size, so one call asks for at
                // most RECV_DATA_SIZE bytes: with len 100000 and 30000 read first, len drops to
                // 70000, data gets 65536 bytes and the next read asks for 65536.
                sizeP2P[0] = Math.min(len, data.length);
                read_len = PPCS_APIs.PPCS_Read(s_fd, SY_DEF_DATA_CH, data, sizeP2P, 2 * 1000);
            }

            // Timeouts are not errors; any other negative code aborts the whole read.
            if (read_len < 0 && read_len != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                throw new IOException(String.format("s_fd[%d], PPCS_Read error, code[%d]", s_fd, read_len));
            }

            if(0 == sizeP2P[0]){//读取超时
                continue;
            } else {

                // Only the first read wrote into buffer directly; later chunks are copied in at
                // the running offset.
                if(0 != total_read_len){
                    System.arraycopy(data, 0, buffer, total_read_len, sizeP2P[0]);
                }

                // len counts the bytes still missing, so a chunk equal to it completes the
                // request; for example asking 100 and getting 40 leaves len 60 and total_read_len
                // 40, so the next chunk is copied to buffer[40].
                if(sizeP2P[0] == len){
                    return;
                }else{
                    len -= sizeP2P[0];
                    total_read_len += sizeP2P[0];
                }

                if(null == data){
                    data = new byte[Math.min(len, RECV_DATA_SIZE)];
                }
            }
        }
        // Reached when disconnect() or client_close cleared a run flag, or the send thread ended,
        // before len bytes arrived.
        throw new IOException("connection stopped");
    }

    @Override
    public String getConnectInfo() {
        String sRet = "";
        if (!mRun || s_fd == INVALID_VALUE) {
            return sRet;
        }

        st_PPCS_Session sInfo = new st_PPCS_Session();
        // PPCS_Check fills sInfo with the session mode and addresses; a nonzero result is logged
        // and an empty string returned.
        int iRet = PPCS_APIs.PPCS_Check(s_fd, sInfo);
        if (iRet == 0) {
            String[] sMode = {"P2P", "R_U", "R_T", "RP2P"};
            if (sInfo.getMode() == 0)
                sRet = String.format("%s://%s", sMode[sInfo.getMode()], sInfo.getRemoteIP());
            else
                sRet = String.format("%s://%s/%s", sMode[sInfo.getMode()], sInfo.getRemoteIP(), sInfo.getMyWanIP());

        } else {
            eLog(TAG, iRet, "PPCS_Check(sid=%d)", s_fd);
        }
        return sRet;
    }

    /**
     * Logs the result of network detection; each flag prints YES only for the value 1, any other
     * value prints NO.
     */
    private static void showNetwork(st_PPCS_NetInfo NetInfo) {
        iLog(TAG, "Internet=%s, P2P_Server_IP=%s, Ack=%s, Local_NAT=%d, Wan=%s, Lan=%s",
                (NetInfo.getbFlagInternet() == 1) ? "YES" : "NO",
                (NetInfo.getbFlagHostResolved() == 1) ? "YES" : "NO",
                (NetInfo.getbFlagServerHello() == 1) ? "YES" : "NO",
                NetInfo.getNAT_Type(),
                NetInfo.getMyWanIP(),
                NetInfo.getMyLanIP()
        );
    }

    /**
     * Retries PPCS_Initialize once a second until it succeeds or reports already initialized, then
     * runs network detection once; an invalid-parameter error ends the retries at once, and any
     * other error repeats without limit, so the call can block. It returns true on every path.
     */
    public static boolean initSdk(String init_str) {
        iLog(TAG, "initSdk");
        while (true) {
            int iRet = PPCS_APIs.PPCS_Initialize(init_str.getBytes());
            if (0 == iRet || PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED == iRet) {
                st_PPCS_NetInfo NetInfo = new st_PPCS_NetInfo();
                iRet = PPCS_APIs.PPCS_NetworkDetect(NetInfo, 0);
                // A detection failure is only logged; initialization still counts as done.
                if (iRet < 0) {
                    eLog(TAG, 0, "PPCS_NetworkDetect failed: ret=%d", iRet);
                }
                showNetwork(NetInfo);
                break;
            }
            String sErr = getP2PErrorCodeInfo(iRet);
            eLog(TAG, 0, "PPCS_Initialize(init_str=%s) failed!! ret=%d: %s", init_str, iRet, sErr);
            if (PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER == iRet) {
                break;
            }
            CommonUtils.msSleep(1000);
        }
        return true;
    }

    public static void deinitSdk() {
        iLog(TAG, "deinitSdk");

        // Polls every 200 ms until each receive thread has decremented s_con_num, so a thread
        // stuck in a long SDK call delays this return.
        while (s_con_num.get() > 0)
            CommonUtils.msSleep(200);

        PPCS_APIs.PPCS_DeInitialize();
    }

    /**
     * Maps an SDK return code to its constant name for logs; positive values count as success and
     * unmatched codes keep the default text.
     */
    private static String getP2PErrorCodeInfo(int err){
        String sError = "Unknown, something is wrong";
        if(err> 0)
            return "NoError";
        switch (err) {
            case PPCS_APIs.ERROR_PPCS_SUCCESSFUL:
                sError = "ERROR_PPCS_SUCCESSFUL";
                break;
            case PPCS_APIs.ERROR_PPCS_NOT_INITIALIZED:
                sError = "ERROR_PPCS_NOT_INITIALIZED";
                break;
            case PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED:
                sError = "ERROR_PPCS_ALREADY_INITIALIZED";
                break;
            case PPCS_APIs.ERROR_PPCS_TIME_OUT:
                sError = "ERROR_PPCS_TIME_OUT";
                break;
            case PPCS_APIs.ERROR_PPCS_INVALID_ID:
                sError = "ERROR_PPCS_INVALID_ID";
                break;
            case PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER:
                sError = "ERROR_PPCS_INVALID_PARAMETER";
                break;
            case PPCS_APIs.ERROR_PPCS_DEVICE_NOT_ONLINE:
                sError = "ERROR_PPCS_DEVICE_NOT_ONLINE";
                break;
            case PPCS_APIs.ERROR_PPCS_FAIL_TO_RESOLVE_NAME:
                sError = "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
                break;
            case PPCS_APIs.ERROR_PPCS_INVALID_PREFIX:
                sError = "ERROR_PPCS_INVALID_PREFIX";
                break;
            case PPCS_APIs.ERROR_PPCS_ID_OUT_OF_DATE:
                sError = "ERROR_PPCS_ID_OUT_OF_DATE";
                break;
            case PPCS_APIs.ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE:
                sError = "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
                break;
            case PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE:
                sError = "ERROR_PPCS_INVALID_SESSION_HANDLE";
                break;
            case PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE:
                sError = "ERROR_PPCS_SESSION_CLOSED_REMOTE";
                break;
            case PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT:
                sError = "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
                break;
            case PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_CALLED:
                sError = "ERROR_PPCS_SESSION_CLOSED_CALLED";
                break;
            case PPCS_APIs.ERROR_PPCS_REMOTE_SITE_BUFFER_FULL:
                sError = "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
                break;
            case PPCS_APIs.ERROR_PPCS_USER_LISTEN_BREAK:
                sError = "ERROR_PPCS_USER_LISTEN_BREAK";
                break;
            case PPCS_APIs.ERROR_PPCS_MAX_SESSION:
                sError = "ERROR_PPCS_MAX_SESSION";
                break;
            case PPCS_APIs.ERROR_PPCS_UDP_PORT_BIND_FAILED:
                sError = "ERROR_PPCS_UDP_PORT_BIND_FAILED";
                break;
            case PPCS_APIs.ERROR_PPCS_USER_CONNECT_BREAK:
                sError = "ERROR_PPCS_USER_CONNECT_BREAK";
                break;
            case PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY:
                sError = "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
                break;
            case PPCS_APIs.ERROR_PPCS_INVALID_APILICENSE:
                sError = "ERROR_PPCS_INVALID_APILICENSE";
                break;
            case PPCS_APIs.ERROR_PPCS_FAIL_TO_CREATE_THREAD:
                sError = "ERROR_PPCS_FAIL_TO_CREATE_THREAD";
                break;
            case PPCS_APIs.ERROR_PPCS_INVALID_DSK:
                sError = "ERROR_PPCS_INVALID_DSK";
                break;
            case PPCS_APIs.ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY:
                sError = "ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY";
                break;
            case PPCS_APIs.ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY:
                sError = "ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY";
                break;
        }
        return sError;
    }

    private static boolean sdkError(int err) {
        return err < 0;
    }

    /**
     * Receive thread: CONNECT retries the session, SEND_THREAD starts the sender and reports
     * onConnect, RECV blocks in client_recv, then the session is closed and the state returns to
     * CONNECT.
     */
    private static class SyReciveRunnable implements Runnable {

        private static final int SYC_ST_CONNECT = 0;
        private static final int SYC_ST_SEND_THREAD = 2;
        private static final int SYC_ST_RECV = 3;

        private NetDevSy owner;

        public SyReciveRunnable(NetDevSy owner){
            this.owner = owner;
        }

        /**
         * Opens a session to the device id and returns its handle, or INVALID_VALUE when the SDK
         * returns a negative code.
         */
        private int client_connect(String id){
            String initstr = "{\"InitString\":\"" + "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM" + "\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}";

            // the device id prefix selects the server init string
            if(id.contains("-")){

                // For example the id PPDS-123 gives the prefix PPDS; an id without '-' or with an
                // unmatched prefix keeps the default string.
                String prefix = id.substring(0, id.indexOf("-"));
                Log.d(TAG, "client_connect: prefix = " + prefix);
                if (prefix.contains("PPDH")) {
                    initstr = "{\"InitString\":\"" + "EBGDEIBIKDJPGDJLELHBFMEDHGNMHPMJHOFCABDCADILKHKMDOBGDNPLGFKLICLBBJNPKPDHPLNEBICCIK" + "\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}";
                } else if (prefix.contains("PPDS")){
                    initstr = "{\"InitString\":\"" + "EBGDEIBIKDJPGDJLELHBFMEDHGNMHPMJHOFCABDCADILKHKMDOBGDNPLGFKLICLBBJNPKPDHPLNEBICCIK" + "\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}";
                } else if(prefix.contains("PPDA")){
                    initstr = "{\"InitString\":\"" + "EBHPFMBGLAIJGOIOFIHOFCFAGFNCHGMAHMFEBMDDAKJPLFKBDBAHCJPBGKLIJCLOAPMKKGDOOOMIBCCBJFNKJA" + "\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}";
                }
            }

            int sn = PPCS_APIs.PPCS_ConnectByServer(id, (byte) 122, 0, initstr);
            if (sn < 0) { //error >> wait and reconnect
                eLog(TAG, 0, "uid=%s, PPCS_Connect=%d", id, sn);
                return INVALID_VALUE;
            }

            iLog(TAG, "client_connect uid=%s, s_fd=%d", id, sn);
            return sn;
        }

        /**
         * Tears down the current session and fires onDisconnect only if a handle had been open, so
         * a failed connect attempt reports nothing.
         */
        private void client_close(){
            // Clearing mSndRun first tells the send thread and any readFully to stop at their next
            // check before the handle is closed and reset.
            owner.mSndRun = false;
            boolean is_conn = (owner.s_fd != INVALID_VALUE);

            // Queued commands belong to the closed session and are discarded under mCmdLock.
            owner.mCmdLock.lock();
            owner.mCmdList.clear();
            owner.mCmdLock.unlock();

            if(owner.s_fd != INVALID_VALUE){
                PPCS_APIs.PPCS_Close(owner.s_fd);
                owner.s_fd = INVALID_VALUE;
            }

            // Postpones the next connect attempt by RECONNECT_INTERVEL seconds; without auto
            // reconnect the loop ends with this session.
            if(owner.mAutoRecon){
                owner.mReconnTm = now_sec() + RECONNECT_INTERVEL;
            }else{
                owner.mRun = false;
            }

            if(is_conn && owner.mNetEvent != null){
                owner.mNetEvent.onDisconnect();
            }
        }

        @Override
        public void run() {
            // Counted from the start so deinitSdk cannot deinitialize while this thread may still
            // call the SDK.
            s_con_num.incrementAndGet();
            int status = SYC_ST_CONNECT;
            while(owner.mRun){
                switch (status){
                    case SYC_ST_CONNECT :{
                        status = SYC_ST_CONNECT;
                        long now_tm = now_sec();
                        // The first attempt is made at once; after a failure or a closed session the
                        // next waits for mReconnTm.
                        if(owner.s_fd == INVALID_VALUE && now_tm > owner.mReconnTm){
                            // After a failure at time 100, mReconnTm becomes 110 and the 1 s
                            // sleeps repeat until now_sec() exceeds 110.
                            int sn = client_connect(owner.mAddr);
                            if(sn == INVALID_VALUE){
                                owner.mReconnTm = now_tm + RECONNECT_INTERVEL;
                            }else{
                                // On success the state moves straight to SEND_THREAD without
                                // sleeping.
                                owner.s_fd = sn;
                                status = SYC_ST_SEND_THREAD;
                                continue;
                            }
                        }

                        CommonUtils.msSleep(1000);
                        continue;
                    }
                    case SYC_ST_SEND_THREAD :{
                        status = SYC_ST_RECV;
                        // Set before the sender starts so its loop condition already holds when it
                        // enters.
                        owner.mSndRun = true;
                        Thread snd_thread = new Thread(new SySendRunnable(owner), String.format("SySendRunnable(id=%s, ch=%d)", owner.mAddr, owner.mPort));
                        snd_thread.start();
                        if(owner.mNetEvent != null){
                            owner.mNetEvent.onConnect(owner.mAddr, owner.mPort);
                        }
                        continue;
                    }
                    case SYC_ST_RECV :{
                        // Once client_recv returns, client_close either schedules the reconnect or
                        // ends the loop.
                        owner.client_recv(TAG);
                        status = SYC_ST_CONNECT;
                        client_close();
                    }
                }
            }

            // closes a session opened just before disconnect() stopped the loop
            client_close();
            owner.mRun = false;
            owner.clearSendData();
            // Decremented last, after every SDK call made by this thread, which lets deinitSdk go
            // on.
            s_con_num.decrementAndGet();
        }
    }

    private static class SySendRunnable implements Runnable {
        private NetDevSy owner;

        public SySendRunnable(NetDevSy owner){
            this.owner = owner;
        }

        /**
         * Waits while the session's unsent data exceeds MAX_SN, then writes the whole packet;
         * returns true once written, false on a check or write error or when a run flag is
         * cleared.
         */
        private boolean send_data(ByteBuffer buf) {

            final int MAX_SN = 512 * 1024;
            int q_sn = 0;
            int wait_tm = 0;
            int[] reSize = new int[1];

            while (owner.mRun && owner.mSndRun) {
                q_sn = 0;
                reSize[0] = q_sn;
                int u32Err = PPCS_APIs.PPCS_Check_Buffer(owner.s_fd, SY_DEF_DATA_CH, reSize, null);
                if(0 != u32Err){
                    eLog(TAG, u32Err, "s_fd[%d], PPCS_Check_Buffer error", owner.s_fd);
                    return false;
                }

                q_sn = reSize[0];
                if (q_sn > MAX_SN) {
                    // Logs only every 100th 5 ms wait, about once per half second of backpressure.
                    if (0 == (++wait_tm % 100))
                        eLog(TAG, wait_tm, "s_fd[%d], Sending cache too many, SendQueue=%u", owner.s_fd, q_sn);

                    CommonUtils.msSleep(5);
                    continue;
                }
                wait_tm = 0;

                // Writes buf.capacity() bytes from the backing array, so the packet must be a heap
                // buffer filled to its capacity; position and limit play no part.
                int ret = PPCS_APIs.PPCS_Write(owner.s_fd, SY_DEF_DATA_CH, buf.array(), buf.capacity());
                if (ret < 0) {
                    // A full remote buffer is retried after 50 ms, checking the send queue again
                    // first.
                    if(PPCS_APIs.ERROR_PPCS_REMOTE_SITE_BUFFER_FULL == ret){
                        eLog(TAG, ret, "s_fd[%d], RDT_Write RDT_ER_SEND_BUFFER_FULL", owner.s_fd);
                        CommonUtils.msSleep(50);
                        continue;
                    }
                    eLog(TAG, ret, "s_fd[%d], RDT_Write error", owner.s_fd);
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            // Each pass waits up to 500 ms for a notify on mCmdEvent, then sends at most one
            // packet.
            while(owner.mRun && owner.mSndRun){
                try {
                    synchronized (owner.mCmdEvent){
                        owner.mCmdEvent.wait(500);
                    }
                } catch (InterruptedException e) {
                    break;
                }

                ByteBuffer packet = owner.nextSendData();
                if(packet == null){
                    continue;
                }

                // A failed send ends the sender, and the mSndRun reset below also stops readFully.
                if(!send_data(packet)){
                    break;
                }
            }

            owner.mSndRun = false;
        }
    }

}
