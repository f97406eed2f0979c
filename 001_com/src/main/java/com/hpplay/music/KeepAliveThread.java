/*
 * Until the session is closed, sends the session's sync packet every three seconds to the remote
 * host's timing port over the RTCP socket. Each packet carries an NTP time at offset 24 equal to
 * the milliseconds since the thread started plus the session's ntpOffset. A send failure, a null
 * field or an interrupt ends the thread.
 */
package com.hpplay.music;

import java.io.IOException;
import java.net.DatagramPacket;

final class KeepAliveThread extends Thread
{
	
  private AudioSession stream;

  KeepAliveThread(AudioSession session)
  {
    this.stream = session;
  }

  @Override
  public final void run()
  {
    long startTime = System.currentTimeMillis();

    long lastTime = 0L;
    while (!this.stream.closed)
    {
      long t = System.currentTimeMillis() - startTime + this.stream.ntpOffset;
      AudioSession.writeNtpTime(this.stream.syncPacket, 24, t);
      
      try{
		 DatagramPacket dp = new DatagramPacket(stream.syncPacket, stream.syncPacket.length, this.stream.remoteSocket.getInetAddress(), this.stream.source.getTimingPort());

		 this.stream.rtcpSocket.send(dp);
	  } catch (IOException e) {
		e.printStackTrace();
		return;
	  } catch (NullPointerException ne) {
		 return;
	  }
      try
      {
        Thread.sleep(3000L);
      }
      catch (InterruptedException e) {
        return;
      }
    }
  }
}
