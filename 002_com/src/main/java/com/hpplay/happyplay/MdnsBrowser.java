/*
 * Runs a DNS-SD browse for one service type and watches for the name saved under the
 * "happyplay_name_custom" preference. When that name appears, it sets the owning MdnsManager's
 * found flag. When the name disappears, it clears the flag and broadcasts the RESTART_SERVICE
 * intent. MdnsManager creates the browser and calls stopBrowsing to end it.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class MdnsBrowser
  implements BrowseListener
{
  private Set foundServices;
  private MdnsManager owner;
  private DNSSDService service;
  private String serviceType;

  public MdnsBrowser(MdnsManager manager, String type)
  {
    this.owner = manager;
    this.serviceType = type;
    HashSet serviceSet = new HashSet();
    this.foundServices = Collections.synchronizedSet(serviceSet);
    stopService();
    try
    {
      // On DNSSDException, service stays null, so no callbacks arrive and this browser never sets
      // found.
      this.service = DNSSD.browse(this.serviceType, this);
    }
    catch (DNSSDException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Calling this twice is harmless because stopService checks for null before stopping.
   */
  public final void stopBrowsing()
  {
    stopService();
    this.foundServices.clear();
  }

  private void stopService()
  {
    if (this.service != null)
    {
      this.service.stop();
      this.service = null;
    }
  }

  public final void serviceFound(DNSSDService browseService, int flags, int ifIndex, String serviceName, String regType, String domain)
  {
    Context context = this.owner.context;
    Logger.error("Device", "getpakage name = " + context.getPackageName() + "   serviceFound**flags=" + flags + " ifIndex=" + ifIndex + "  serviceName=" + serviceName + " regType=" + regType + " domain=" + domain);
    // This device's own name: the browse looks for the service the daemon published.
    String savedName = PreferenceManager.getDefaultSharedPreferences(context).getString("happyplay_name_custom", "");
    // An empty saved name never matches, so a device with no custom name is never reported as
    // found; other services' names are only logged.
    if ((!savedName.equals("")) && (savedName.equals(serviceName)))
      this.owner.found = true;
  }

  public final void serviceLost(DNSSDService browseService, int flags, int ifIndex, String serviceName, String regType, String domain)
  {
    Logger.error("Device", "serviceLost**flags=" + flags + " ifIndex=" + ifIndex + "  serviceName=" + serviceName + " regType=" + regType + " domain=" + domain);
    Context context = this.owner.context;
    String savedName = PreferenceManager.getDefaultSharedPreferences(context).getString("happyplay_name_custom", "");
    if ((!savedName.equals("")) && (savedName.equals(serviceName)))
    {
      this.owner.found = false;
      // Only the loss of this device's own name triggers the restart broadcast, which is sent on
      // the manager's context.
      context.sendBroadcast(new Intent("com.hpplay.happyplay.RESTART_SERVICE"));
    }
  }

  public final void operationFailed(DNSSDService browseService, int errorCode)
  {
    Logger.error("Device", "operationFailed " + browseService + "(" + errorCode + ")");
  }
}
