// Stands in for the CS2 PPCS native P2P SDK's network info struct; PPCS_APIs (loopback TCP, found
// through the "p2p.<device ID>" system property) fills it with the loopback network.
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
    byte bFlagInternet;
    byte bFlagHostResolved;
    byte bFlagServerHello;
    byte NAT_Type;
    String MyLanIP = "";
    String MyWanIP = "";

    public byte getbFlagInternet() { return bFlagInternet; }
    public byte getbFlagHostResolved() { return bFlagHostResolved; }
    public byte getbFlagServerHello() { return bFlagServerHello; }
    public byte getNAT_Type() { return NAT_Type; }
    public String getMyLanIP() { return MyLanIP; }
    public String getMyWanIP() { return MyWanIP; }
}
