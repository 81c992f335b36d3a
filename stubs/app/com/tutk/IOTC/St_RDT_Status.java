// Stands in for the TUTK RDT native SDK's channel status struct; RDTAPIs (loopback TCP, found
// through the "p2p.<UID>" system property) writes straight to the socket, so nothing is queued.
package com.tutk.IOTC;

public class St_RDT_Status
{
	public int BufSizeInSendQueue;
}
