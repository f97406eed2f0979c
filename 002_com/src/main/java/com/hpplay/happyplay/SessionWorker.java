/*
 * Thread that resets mirror state for its MirrorSession2. It calls access$000 with true and zeroes
 * the mirror fields of the server config. It then drives the native happyplay player: func11 and
 * func9 only when video was never initialized, then func15 with null and func1. Finally it runs
 * the owner's other accessors and records a custom statistics event.
 */
package com.hpplay.happyplay;

import com.tencent.stat.StatService;

import java.util.Properties;

final class SessionWorker
  extends Thread
{
  private MirrorSession2 owner;

  SessionWorker(MirrorSession2 session)
  {
    this.owner = session;
  }

  public final void run()
  {
    MirrorSession2.access$000(this.owner, true);
    this.owner.server.config.mirrorActive = false;
    this.owner.server.config.mirrorPacketCount = 0;
    this.owner.server.config.mirrorStartTime = 0L;
    this.owner.server.config.mirrorFrameCount = 0;
    this.owner.server.config.mirrorSource = null;
    if (!this.owner.videoInitialized)
    {
      this.owner.server.happyPlay.func11(0);
      this.owner.server.happyPlay.func9(this.owner.server.config.mirrorWidth, this.owner.server.config.mirrorHeight, 0);
    }
    this.owner.server.happyPlay.func15(null);
    this.owner.server.happyPlay.func1();
    MirrorSession2.access$200(this.owner, 0);
    MirrorSession2.access$300(this.owner, 0);
    MirrorSession2.access$400(this.owner);
    System.currentTimeMillis();
    Properties whl = new Properties();
    // The event's type reports chip code "Q" as "A31/A31s", "O" as "A80", and any other code
    // unchanged; a null chipType throws here.
    if (this.owner.server.config.chipType.equals("Q"))
      whl.setProperty("type", "A31/A31s");
    else if (this.owner.server.config.chipType.equals("O"))
      whl.setProperty("type", "A80");
    else
      whl.setProperty("type", this.owner.server.config.chipType);
    whl.setProperty("platform", this.owner.server.config.platform);
    StatService.trackCustomKVEvent(this.owner.server.context, "airplay mirroring", whl);
    // The one-second sleep is the last step, so on devices scoring 300 or more it only delays the
    // thread's end.
    if (this.owner.server.config.performanceScore >= 300.0F)
    {
      try
      {
        Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
}
