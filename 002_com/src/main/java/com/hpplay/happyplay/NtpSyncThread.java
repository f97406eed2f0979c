/*
 * Runs an NTP-style clock exchange over UDP with one peer and writes the results into the shared
 * AirPlaySession: remote base and sync times, local times in microseconds, and a drift value. The
 * constructor binds local port 7011, connects to the peer and stores the socket in the session so
 * a later instance can close it. run() does one exchange to set the base times, then repeats every
 * 3 seconds until shutdown() or any caught exception ends the loop.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;

public final class NtpSyncThread extends Thread {
    private boolean stopped = false;
    private DatagramSocket socket;
    private AirPlaySession clock;

    public NtpSyncThread(InetAddress inetAddress, int port) {
        this.clock = AirPlaySession.getInstance();
        try {
            Logger.debug("UDPListenerScreenTC", "creat socket!");
            // The socket is created unbound so SO_REUSEADDR can be set before binding to 7011.
            this.socket = new DatagramSocket(null);
            this.socket.setReuseAddress(true);
            this.socket.bind(new InetSocketAddress(7011));
            this.socket.connect(inetAddress, port);
        } catch (SocketException e) {
            e.printStackTrace();
            // If binding failed, a socket left in the session by an earlier instance is closed and
            // a plain bind to 7011 is tried; on this path the new socket is not stored in the
            // session.
            if (this.clock.timingSocket != null) {
                this.clock.timingSocket.disconnect();
                this.clock.timingSocket.close();
            }
            try {
                this.socket = new DatagramSocket(7011);
                this.socket.setReuseAddress(true);
                this.socket.connect(inetAddress, port);
                return;
            } catch (SocketException e2) {
                e2.printStackTrace();
                return;
            }
        }
        this.clock.timingSocket = this.socket;
    }

    // Converts a 64-bit NTP timestamp (seconds + fraction) to milliseconds.
    private long readTimestamp(byte[] data, int offset) {
        // Seconds times 1000 plus the fraction times 1000 / 2^32. Example: seconds 2 and fraction
        // 2147483648 give 2000 + 500 = 2500 ms.
        return ((readUInt32(data, offset + 4) * 1000) / 4294967296L) + (readUInt32(data, offset) * 1000);
    }

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value; each conditional maps a negative
     * byte to 128..255. Example: bytes 00 00 01 FF give 511.
     */
    private static long readUInt32(byte[] data, int offset) {
        return ((long) ((data[offset] & 0x80) == 128 ? (data[offset] & 127) + 128 : data[offset]) << 24)
                + ((long) ((data[offset + 1] & 0x80) == 128 ? (data[offset + 1] & 127) + 128 : data[offset + 1]) << 16)
                + ((long) ((data[offset + 2] & 0x80) == 128 ? (data[offset + 2] & 127) + 128 : data[offset + 2]) << 8)
                + ((long) ((data[offset + 3] & 0x80) == 128 ? (data[offset + 3] & 127) + 128 : data[offset + 3]));
    }

    // Writes a microsecond time as an NTP timestamp at offset 40 (transmit timestamp).
    private static void writeTimestamp(ByteBuffer buffer, int offset, long micros) {
        // micros is in microseconds, and the offset argument is ignored. The high 32 bits are whole
        // seconds. The low 32 bits are the microsecond remainder times 2^32/10^6. Example: micros =
        // 1500000 gives seconds 1 and fraction 2147483648.
        buffer.putLong(40, (4294967295L & ((long) (4294.967296d * ((double) (micros % 1000000))))) | ((micros / 1000) / 1000) << 32);
    }

    /**
     * Closing the socket makes a blocked receive in run() throw, and the interrupt ends a pending
     * sleep, so the loop exits either way.
     */
    public final synchronized void shutdown() {
        this.stopped = true;
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket.disconnect();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        interrupt();
    }

    public final void run() {
        // All session timing state is reset first, so readers see zero drift even when there is no
        // socket and run() returns at once.
        this.clock.localSyncTime = System.nanoTime() / 1000L;
        this.clock.remoteSyncTime = 0L;
        this.clock.remoteBaseTime = 0L;
        this.clock.localBaseTime = System.nanoTime() / 1000L;
        this.clock.clockDrift = 0L;
        if (this.socket == null) {
            return;
        }
        byte[] receiveData = new byte[2048];
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        // 48 bytes is the NTP packet size; only the first byte and the transmit timestamp at
        // offset 40 are non-zero.
        ByteBuffer request = ByteBuffer.allocate(48);
        long sendTime = System.nanoTime() / 1000L;
        request.clear();
        request.order(ByteOrder.BIG_ENDIAN);
        // NTP header: version 4, client mode
        request.put((byte) 35);
        request.put((byte) 0);
        request.put((byte) 0);
        request.put((byte) 0);
        request.putInt(0);
        request.putLong(0L);
        request.putLong(0L);
        request.putLong(0L);
        request.putLong(0L);
        // The first transmit time is only the microseconds elapsed since sendTime, not a
        // wall-clock time.
        writeTimestamp(request, 40, System.nanoTime() / 1000L - sendTime);
        request.position(0);
        DatagramPacket firstPacket = new DatagramPacket(request.array(), request.capacity());
        long lastReceiveTimestamp;
        try {
            this.socket.send(firstPacket);
            receivePacket.setLength(2048);
            this.socket.receive(receivePacket);
            // Offsets 32 and 40 of the reply hold its receive and transmit timestamps. The
            // transmit time becomes the remote base that later sync times are measured from.
            long receiveTimestamp = readTimestamp(receiveData, 32);
            long transmitTimestamp = readTimestamp(receiveData, 40);
            this.clock.remoteBaseTime = transmitTimestamp;
            this.clock.localSyncTime = System.nanoTime() / 1000L;
            this.clock.localBaseTime = System.nanoTime() / 1000L;
            this.clock.clockDrift = 0L;
            lastReceiveTimestamp = receiveTimestamp;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed first exchange closes the socket and ends the thread without entering the
            // loop.
            this.socket.close();
            return;
        } catch (NullPointerException e) {
            return;
        }
        while (!this.stopped) {
            try {
                synchronized (this.socket) {
                    if (this.socket != null) {
                        request.clear();
                        request.order(ByteOrder.BIG_ENDIAN);
                        request.put((byte) 35);
                        request.put((byte) 0);
                        request.put((byte) 0);
                        request.put((byte) 0);
                        request.putInt(0);
                        request.putLong(0L);
                        request.putLong(0L);
                        request.putLong(0L);
                        request.putLong(0L);
                        // Later requests carry the last reply's receive time, converted from ms to
                        // microseconds, plus the microseconds elapsed since sendTime.
                        writeTimestamp(request, 40, System.nanoTime() / 1000L - sendTime + lastReceiveTimestamp * 1000L);
                        request.position(0);
                        DatagramPacket packet = new DatagramPacket(request.array(), request.capacity());
                        this.socket.send(packet);
                        receivePacket.setLength(2048);
                        this.socket.receive(receivePacket);
                        long receiveTimestamp = readTimestamp(receiveData, 32);
                        long transmitTimestamp = readTimestamp(receiveData, 40);
                        lastReceiveTimestamp = receiveTimestamp;
                        sendTime = System.nanoTime() / 1000L;
                        this.clock.remoteSyncTime = transmitTimestamp;
                        this.clock.localSyncTime = System.nanoTime() / 1000L;
                        // Drift is local elapsed ms minus remote elapsed ms since the base
                        // exchange. Example: local advanced 6,000,000 µs (6000 ms) and remote 5990
                        // ms, giving 10.
                        this.clock.clockDrift = (this.clock.localSyncTime - this.clock.localBaseTime) / 1000L
                                - (this.clock.remoteSyncTime - this.clock.remoteBaseTime);
                        try {
                            // Sets the 3-second poll interval; an interrupt during the sleep
                            // breaks out of the loop.
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    continue;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (ClosedByInterruptException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Reached after any caught exception, so a single timeout or I/O error stops syncing.
            break;
        }
        if (this.socket != null) {
            this.socket.disconnect();
            this.socket.close();
        }
        this.socket = null;
    }
}
