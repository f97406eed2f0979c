/*
 * Receives datagrams on its own thread and hands each one's buffer and length to a
 * ControlPacketListener until stopReceiving() is called or the socket fails, then closes the
 * socket. The constructor starts the thread, so the listener must be ready before construction.
 */
package com.hpplay.music;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;

public final class UdpPacketThread extends Thread {
	private boolean stopped = false;

	private ControlPacketListener listener;
	private DatagramSocket socket;

	public UdpPacketThread(DatagramSocket udpSocket, ControlPacketListener controlPacketListener) {
		this.socket = udpSocket;
		this.listener = controlPacketListener;
		this.start();
	}

	public final void run() {
		byte[] buffer = new byte[2048];
		// One buffer is reused for every packet, so the listener must copy any bytes it keeps
		// after its callback returns.
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		while (!this.stopped) {
			try {
				synchronized (this.socket) {

					if (this.socket != null) {
						packet.setLength(2048);
						this.socket.receive(packet);
						this.listener.onControlPacket(packet.getData(), packet.getLength());
					}
				}
			} catch (SocketTimeoutException ex) {
				// Timeouts keep the loop going, while other I/O errors end it.
				ex.printStackTrace();
			} catch (ClosedByInterruptException ex) {
				break;
			} catch (IOException ex) {
				break;
			}
		}

		if (this.socket != null) {
			this.socket.close();
		}

		this.socket = null;
		this.listener = null;
	}

	public final synchronized void stopReceiving() {
		this.stopped = true;
		this.interrupt();
	}
}
