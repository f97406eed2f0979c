/*
 * Callback that UdpPacketThread invokes with each datagram's buffer and its valid length.
 */
package com.hpplay.music;

public abstract interface ControlPacketListener {
	public abstract void onControlPacket(byte[] data, int length);
}
