// Stands in for the CS2 PPCS native P2P SDK's session info struct; PPCS_APIs (loopback TCP, found
// through the "p2p.<device ID>" system property) fills it from the session's socket.
package com.p2p.pppp_api;

public class st_PPCS_Session {
    int Mode;
    String RemoteIP = "";
    String MyWanIP = "";

    public int getMode() { return Mode; }
    public String getRemoteIP() { return RemoteIP; }
    public String getMyWanIP() { return MyWanIP; }
}
