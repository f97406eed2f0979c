/*
 * Keeps a clock pair in PlayerState current by exchanging 48-byte timing packets over UDP, from
 * local port 7011 to port 7010 of the given address. The constructor binds and connects the
 * socket. If that fails, it closes any socket already stored in PlayerState.udpSocket and retries
 * once, then publishes its own socket there. run sends one request and waits for the reply, then
 * repeats every three seconds, each time storing the reply's offset-40 timestamp as remoteSyncTime
 * and the local wall clock as localSyncTime. stopSync or any error ends the loop and closes the
 * socket.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;

public final class TimingThread extends Thread {

	/**
	 * Also published as PlayerState.udpSocket; run returns early when this is null and sets it to
	 * null when the loop ends.
	 */
	private DatagramSocket socket;
	/**
	 * Set only by stopSync and checked before each round.
	 */
	private boolean stopped = false;
	private PlayerState appState;
	
	public TimingThread (InetAddress iAddr, int client0Ctrl) {
	   appState = PlayerState.getInstance();
	   try {
	        socket = new DatagramSocket(7011);
			socket.setReuseAddress(true);
			socket.connect(iAddr, 7010);
		} catch (SocketException e) {
			// Closes whatever socket PlayerState still holds before the single retry on the same
			// ports.
			if (appState.udpSocket != null) {
				appState.udpSocket.disconnect();
				appState.udpSocket.close();
			}
		    try {
		    	socket = new DatagramSocket(7011);
				socket.setReuseAddress(true);
				socket.connect(iAddr, 7010);
			} catch (SocketException e2) {
				// A second failure returns without publishing, so PlayerState.udpSocket keeps the
				// socket just closed.
				return;
			}
		}
		appState.udpSocket = socket;
	}

	/**
	 * Converts the 32.32 fixed-point value at offset i (seconds in four bytes, then a fraction of
	 * 2^32) to milliseconds. Example: seconds 5 and fraction 0x80000000 give 5000 +
	 * 0x80000000*1000/0x100000000 = 5500. Multiplying before dividing keeps sub-second precision.
	 */
	private long readTimestamp(byte[] buffer, int i)
	{
	    return readUInt32(buffer, i) * 1000L + readUInt32(buffer, i+4) * 1000L / 0x100000000L;
	}

	/**
	 * Reads four bytes big-endian as an unsigned value. A byte with the high bit set becomes (b &
	 * 0x7f) + 0x80, its unsigned value; for example 0xFF, held as -1, becomes 255, so bytes 00 00
	 * 01 FF give 511.
	 */
	private static long readUInt32(byte[] buff, int pos)
	{
	    long b1, b2, b3, b4;
	    b1 = (buff[pos+0] & 0x80) == 0x80 ? (buff[pos+0] & 0x7f) + 0x80 : buff[pos+0];
	    b2 = (buff[pos+1] & 0x80) == 0x80 ? (buff[pos+1] & 0x7f) + 0x80 : buff[pos+1];
	    b3 = (buff[pos+2] & 0x80) == 0x80 ? (buff[pos+2] & 0x7f) + 0x80 : buff[pos+2];
	    b4 = (buff[pos+3] & 0x80) == 0x80 ? (buff[pos+3] & 0x7f) + 0x80 : buff[pos+3];

	    return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}

	 @Override
	    public final void run() {
	    	DatagramPacket data, send = null;
	    	byte[] outPutBuf = new byte[2048];
	        DatagramPacket rec = new DatagramPacket (outPutBuf, outPutBuf.length);  
	        ByteBuffer buffer = ByteBuffer.allocate(48); 
	        
	        // Both times are set before the null check, so readers see matching values even if no
	        // exchange ever happens.
	        appState.localSyncTime = System.currentTimeMillis();
	        appState.remoteSyncTime = System.currentTimeMillis();
	        if (socket == null) {
	        	return;
	        }
	        long startMicros = System.nanoTime()/1000 ; 

	        // Request layout: byte 0x23, three zero bytes, a zero int and four zero longs, then
	        // the timestamp written absolutely at offset 40, filling all 48 bytes.
	        buffer.clear();
	        buffer.order(ByteOrder.BIG_ENDIAN);
	        buffer.put((byte)0x23); 
	        buffer.put((byte)0x0); 
	        buffer.put((byte)0x0); 
	        buffer.put((byte)0x0); 
	        buffer.putInt(0x0); 
	        buffer.putLong(0x0); 
	        buffer.putLong(0x0); 
	        buffer.putLong(0x0); 
	        buffer.putLong(0x0); 
	        // The first request carries almost zero elapsed time since startMicros.
	        writeTimestamp(buffer, 40, System.nanoTime()/1000 - startMicros);

	        buffer.position(0);
	        data = new DatagramPacket (buffer.array(), buffer.capacity());  

	        long receiveTimestamp, transmitTimestamp;
	        try {
	            socket.send(data);
	            
	            // receive shrinks the packet length to the last datagram's size, so it is reset to
	            // the full 2048 before each receive.
	            rec.setLength(2048);
	            socket.receive(rec);               

	            // Reply offsets 32 and 40, in ms. remoteSyncTime takes transmitTimestamp, and localSyncTime takes the
	            // local clock at that moment.
	            receiveTimestamp = readTimestamp (outPutBuf, 32);	//milliseconds. 
	            transmitTimestamp = readTimestamp (outPutBuf, 40); 

	            appState.remoteSyncTime = transmitTimestamp;
	            appState.localSyncTime = System.currentTimeMillis();
	        } catch (IOException e) {
	        	socket.close();
	        	return;
	        } catch (NullPointerException e1) {
	        	return;
	        }

	      // Labelled so breaks from inside the synchronized block and the sleep handler leave the
	      // loop.
	      while_:
	        while (!stopped) {
	            try {
		            synchronized (socket){
		            	if (socket == null) {
		            		break while_;
		            	}
			            buffer.clear();
				        buffer.order(ByteOrder.BIG_ENDIAN);
				        buffer.put((byte)0x23); 
				        buffer.put((byte)0x0); 
				        buffer.put((byte)0x0); 
				        buffer.put((byte)0x0); 
				        buffer.putInt(0x0); 
				        buffer.putLong(0x0); 
				        buffer.putLong(0x0); 
				        buffer.putLong(0x0); 
				        buffer.putLong(0x0); 
				        // Request timestamp is receiveTimestamp plus the time elapsed since the last reply.
				        writeTimestamp(buffer, 40, System.nanoTime()/1000 - startMicros + receiveTimestamp * 1000);
				        
				        buffer.position(0);
				        send = new DatagramPacket (buffer.array(), buffer.capacity());  
		                socket.send(send);
		                
		                rec.setLength(2048);
		                socket.receive(rec);               
	
		                receiveTimestamp = readTimestamp (outPutBuf, 32);	//milliseconds. 
		                transmitTimestamp = readTimestamp (outPutBuf, 40); 
		                
		                // Reset right after each reply. Example: receiveTimestamp 5000 ms and a 3000.2 ms gap
		                // give 8,000,200 µs in the next request.
		                startMicros = System.nanoTime()/1000 ; 
	
			            appState.remoteSyncTime = transmitTimestamp;
			            appState.localSyncTime = System.currentTimeMillis();     
	
			            // The three-second pause sets the exchange period; an interrupt from
			            // stopSync cuts it short and exits the loop.
			            try {
			                Thread.sleep(3000);
			            } catch (InterruptedException e) {
			                break while_;
			            }
		            }
	            }catch(SocketTimeoutException ste) {
	            	break;
	            } catch(NullPointerException npe) {
	            	break;
	            } catch(ClosedByInterruptException cbie) {
	            	break;
	            } catch(IOException ioe) {
	            	// Closing the socket in stopSync makes a blocked send or receive throw here.
	            	break;
	            }
	        }       
			
			// Reached after a normal or an error exit; closing a socket that stopSync already
			// closed has no effect.
			if (socket != null) {
				socket.close();
			}
			socket = null;	        
	    }

	    /**
	     * Sets the flag, closes the socket to wake a blocked receive, then interrupts to cut short
	     * the sleep. It locks the thread object, not the socket, so it does not wait for the round
	     * in progress.
	     */
	    public final synchronized void stopSync() {
	    	stopped = true;
	    	if (socket != null) {
	    		socket.close();            		
	    	}
	    	this.interrupt();
	    }

		/**
		 * Puts whole seconds in the high 32 bits and a fraction of 2^32 in the low 32, since
		 * 4294.967296 = 2^32 / 10^6. Example: 1,500,000 µs gives s = 1, us = 500000 and fraction
		 * 2,147,483,648, so ts = 0x180000000, which readTimestamp turns back into 1500 ms. The
		 * absolute putLong leaves the buffer position unchanged.
		 */
		private static void writeTimestamp(ByteBuffer buffer, final int offset, long uts)
	    {
	        // microsecond uts to 32.32 timestamp
	        final long s = uts / 1000 / 1000;
	        final long us = uts%1000000;

	        final double a = 4294.967296 * us;
	        final long b = (long)a;

	        final long ts = (s << 32) | (b & 0xFFFFFFFFL);

	        // write data in BE
	        buffer.putLong(offset, ts);
	    } 
}
