// Stands in for the TUTK IOTC native SDK's session info struct; IOTCAPIs (loopback TCP, found
// through the "p2p.<UID>" system property) fills it with the socket's mode and remote address.
package com.tutk.IOTC;

public class St_SInfoEx
{
	public int Mode;
	String RemoteIP = "";
	String RemoteWANIP = "";

	public String getRemoteIP() { return RemoteIP; }
	public String getRemoteWANIP() { return RemoteWANIP; }
}
