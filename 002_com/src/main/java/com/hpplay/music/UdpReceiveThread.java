/*
 * Runs the same receive loop for a PacketListener: each datagram goes to the listener with its
 * length, the buffer is zeroed before each receive, and the socket is closed when the loop ends.
 * The constructor starts the thread.
 */
package com.hpplay.music;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;

public final class UdpReceiveThread extends Thread {
	private boolean stopped = false;
	private DatagramSocket socket;
	private PacketListener listener;

	public UdpReceiveThread(DatagramSocket udpSocket, PacketListener listener) {
		this.socket = udpSocket;
		this.listener = listener;
		try {
			// Process.setThreadPriority(int) changes the calling thread, so this raises the
			// priority of whichever thread runs the constructor, before start().
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		this.start();
	}

	public final void run() {
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		while (!this.stopped)
			try {
				synchronized (this.socket) {
					if (this.socket != null) {
						// Bytes past a short packet's length read as 0 instead of leftovers from
						// an earlier, longer packet; the listener still gets this shared buffer
						// and must copy what it keeps.
						Arrays.fill(buffer, (byte) 0);
						packet.setLength(2048);
						this.socket.receive(packet);
						this.listener.onPacket(packet.getData(), packet.getLength());
					}
				}
			} catch (SocketTimeoutException ex) {
			} catch (ClosedByInterruptException ex) {
				break;
			} catch (IOException ex) {
				break;
			}

		if (this.socket != null) {
			this.socket.close();
		}

		this.socket = null;
		this.listener = null;
	}

	/**
	 * The loop checks the flag only after the current receive returns, times out or throws.
	 */
	public final synchronized void stopReceiving() {
		this.stopped = true;
		this.interrupt();
	}
}
