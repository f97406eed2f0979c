/*
 * Plain mutable holder for one packet's header fields, payload and checksum.
 */
package com.hpplay.happyplay;

public final class Packet {

	public byte version;

	public byte type;

	public byte flags;

	public short length;

	public byte[] data;

	public short checksum;

	public byte[] extra;
}
