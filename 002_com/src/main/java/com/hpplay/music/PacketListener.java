/*
 * Callback that UdpReceiveThread invokes with each datagram's buffer and its valid length.
 */
package com.hpplay.music;

public abstract interface PacketListener {
	public abstract void onPacket(byte[] data, int size);
}
