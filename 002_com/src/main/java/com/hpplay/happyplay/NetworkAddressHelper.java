/*
 * Works out the device's current network type, IPv4 address and hardware address, held in one
 * lazily created instance. refreshNetworkState tries sources in a fixed priority: ethernet when
 * enabled, then the soft AP values from JDNS when enabled, then an active hotspot found by
 * reflection, then the Wi-Fi connection. Every failure path blanks networkType and ipAddress and
 * clears connected. The setters only change which path the next refresh takes, and getNetworkType
 * and isConnected report the result of the last refresh.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class NetworkAddressHelper
{
  /**
   * Set by getInstance while still null and then kept; the constructor reads it, so it must be set
   * before any instance is built.
   */
  private static Context appContext;
  private static NetworkAddressHelper instance;
  private static final Lock lock = new ReentrantLock();
  private String ipAddress = "";
  private boolean connected = false;
  private boolean useEthernet = false;
  private String macAddress = null;
  private String networkType = "";
  private WifiInfo wifiInfo;
  private WifiManager wifiManager;
  private boolean useSoftAp = false;

  /**
   * Refreshes at once so the instance has state from the start. With useEthernet and useSoftAp
   * still false, this first pass uses only the hotspot and Wi-Fi checks.
   */
  public NetworkAddressHelper()
  {
    this.wifiManager = ((WifiManager)appContext.getSystemService(Context.WIFI_SERVICE));
    refreshNetworkState();
  }

  public final void setUseEthernet(boolean useEthernet)
  {
    this.useEthernet = useEthernet;
  }

  public final void setUseSoftAp(boolean useSoftAp)
  {
    this.useSoftAp = useSoftAp;
  }

  /**
   * A context passed after one is stored is ignored. The lock makes concurrent first callers share
   * one instance.
   */
  public static NetworkAddressHelper getInstance(Context context)
  {
    if (appContext == null)
      appContext = context;
    lock.lock();
    if (instance == null)
    {
      instance = new NetworkAddressHelper();
    }
    lock.unlock();
    return instance;
  }

  public final boolean refreshNetworkState()
  {
    if (this.useEthernet)
    {
      this.ipAddress = getLocalIp();
      this.macAddress = getMacAddress();
      if ((!this.ipAddress.equals("")) && (!this.ipAddress.equals("127.0.0.1")))
      {
        this.networkType = "ETHERNET";
        this.connected = true;
        return true;
      }
      this.networkType = "";
      this.ipAddress = "";
      this.connected = false;
      return false;
    }
    if (this.useSoftAp)
    {
      this.macAddress = JDNS.getInstance().GetFun50("net.p2p.softap.mac");
      this.ipAddress = JDNS.getInstance().GetFun50("net.p2p.softap.ip");
      // The string "NULL" from either lookup counts as absent, and it clears all three fields,
      // macAddress included.
      if ((this.macAddress.equals("NULL")) || (this.ipAddress.equals("NULL")))
      {
        this.networkType = "";
        this.ipAddress = "";
        this.macAddress = "";
        this.connected = false;
        return false;
      }
      this.networkType = "P2PAP";
      this.connected = true;
      return true;
    }
    this.wifiManager = ((WifiManager)appContext.getSystemService(Context.WIFI_SERVICE));
    int apState = getWifiApState(this.wifiManager);
    // 12 and 13: the hotspot is enabling or enabled
    if ((apState == 12) || (apState == 13))
    {
      this.ipAddress = getLocalIp();
      this.macAddress = getMacAddress();
      if ((!this.ipAddress.equals("")) && (!this.ipAddress.equals("127.0.0.1")))
      {
        this.networkType = "AP";
        this.connected = true;
        return true;
      }
      this.networkType = "";
      this.ipAddress = "";
      this.connected = false;
      return false;
    }
    // Only an enabled Wi-Fi radio is read; any other state falls through to the final reset.
    if (this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
    {
      this.wifiInfo = this.wifiManager.getConnectionInfo();
      int i = this.wifiInfo.getIpAddress();
      this.ipAddress = (i == 0) ? "127.0.0.1" : (i & 0xFF) + "." + (0xFF & i >> 8) + "." + (0xFF & i >> 16) + "." + (i >>> 24);
      this.macAddress = this.wifiInfo.getMacAddress();
      if ((!this.ipAddress.equals("")) && (!this.ipAddress.equals("127.0.0.1")))
      {
        // A null MAC rejects the connection even when an address exists.
        if (this.macAddress == null)
        {
          this.networkType = "";
          this.ipAddress = "";
          this.connected = false;
          return false;
        }
        this.networkType = "WIFI";
        this.connected = true;
        return true;
      }
      this.networkType = "";
      this.ipAddress = "";
      this.connected = false;
      return false;
    }
    this.ipAddress = "";
    this.networkType = "";
    this.connected = false;
    return false;
  }

  // Reads the hidden hotspot state by reflection; 14 when it cannot be read
  public static int getWifiApState(WifiManager manager)
  {
    try
    {
      // A SecurityException from listing the declared methods ends the lookup early, with the same
      // fallback as any failure below.
      manager.getClass().getDeclaredMethods();
    }
    catch (SecurityException e)
    {
      return 14;
    }
    try
    {
      // The method is looked up by name at run time; a missing method or a failed invoke lands in
      // the catch.
      Method method = manager.getClass().getMethod("getWifiApState");
      return ((Integer)method.invoke(manager)).intValue();
    }
    catch (Exception e)
    {
      return 14;
    }
  }

  public final String getNetworkType()
  {
    return this.networkType;
  }

  public final boolean isConnected()
  {
    return this.connected;
  }

  // Last non-loopback IPv4 address of any interface
  private static String getLocalIp()
  {
    String address = "";
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements())
      {
        NetworkInterface networkInterface = interfaces.nextElement();
        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
        while (addresses.hasMoreElements())
        {
          InetAddress inetAddress = addresses.nextElement();
          // Each match overwrites the previous one, so the last non-loopback IPv4 address in
          // enumeration order wins, and "" means none was found.
          if ((!inetAddress.isLoopbackAddress()) && (inetAddress instanceof Inet4Address))
            address = inetAddress.getHostAddress();
        }
      }
      return address;
    }
    catch (SocketException e)
    {
    }
    catch (NullPointerException e)
    {
    }
    // An exception part way through still returns whatever address was found before it.
    return address;
  }

  // Hardware address of the last interface with a non-loopback IPv4 address, as XX:XX:...
  private String getMacAddress()
  {
    String result = "";
    byte[] hardwareAddress = null;
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements())
      {
        NetworkInterface networkInterface = interfaces.nextElement();
        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
        while (addresses.hasMoreElements())
        {
          InetAddress inetAddress = addresses.nextElement();
          // Uses the same selection as getLocalIp, so the hardware address of the last matching
          // interface is kept.
          if ((!inetAddress.isLoopbackAddress()) && (inetAddress instanceof Inet4Address))
            hardwareAddress = networkInterface.getHardwareAddress();
        }
      }
    }
    catch (SocketException e)
    {
    }
    catch (NullPointerException e)
    {
    }
    if (hardwareAddress != null)
    {
      String formatted = "";
      // Each byte becomes two upper-case hex digits with ":" between bytes, so {0x0A, (byte)0xBC}
      // gives "0A:BC", because Formatter prints a negative byte as unsigned.
      for (int i = 0; i < hardwareAddress.length; i++)
      {
        if (!formatted.equals(""))
          formatted = formatted + ":";
        formatted = formatted + String.format("%02X", hardwareAddress[i]);
      }
      return formatted;
    }
    // Stays "" when no interface qualified, the lookup failed, or the interface had no hardware
    // address.
    return result;
  }
}
