/*
 * Runnable that waits five seconds and then calls the manager's startBrowseAfterDelay; an
 * interrupt only prints a trace and does not cancel that call.
 */
package com.hpplay.happyplay;

final class BrowseDelayTask
  implements Runnable
{
  private MdnsManager owner;

  BrowseDelayTask(MdnsManager manager)
  {
    this.owner = manager;
  }

  public final void run()
  {
    try
    {
      Thread.sleep(5000L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    this.owner.startBrowseAfterDelay();
  }
}
