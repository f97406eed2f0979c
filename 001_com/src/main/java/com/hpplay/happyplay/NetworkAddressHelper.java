/*
 * Works out the device's current local IPv4 address, MAC address and link kind, and keeps them on
 * one process-wide instance. getInstance stores the first Context it is given and creates the
 * instance under a lock; the constructor then calls updateNetworkInfo at once, so the Context must
 * be stored before the first construction. updateNetworkInfo tries ethernet, then the P2P soft AP,
 * then the Wi-Fi hotspot, then a Wi-Fi client link, and stops at the first branch whose flag or
 * state applies. isConnected and getConnectionType report what the last call found.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;

public final class NetworkAddressHelper
{

    /**
     * Both flags start false here, so the refresh run by this constructor can only report an AP or
     * Wi-Fi link; enabling ethernet or P2P later needs another updateNetworkInfo call.
     */
    public NetworkAddressHelper()
    {
        macAddress = null;
        ipAddress = "";
        connected = false;
        connectionType = "";
        ethernetEnabled = false;
        p2pEnabled = false;
        // Reads the static appContext, which is null unless getInstance stored one first.
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        updateNetworkInfo();
    }

    /**
     * Takes effect only on the next updateNetworkInfo call, where ethernet is checked before every
     * other link kind.
     */
    public final void setEthernetEnabled(boolean enabled)
    {
        ethernetEnabled = enabled;
    }

    public final void setP2pEnabled(boolean enabled)
    {
        p2pEnabled = enabled;
    }

    /**
     * Only the first non-null Context is kept, and later ones are ignored even if they differ. The
     * lock ensures that concurrent first calls build a single instance.
     */
    public static NetworkAddressHelper getInstance(Context context)
    {
        if(appContext == null)
            appContext = context;
        instanceLock.lock();
        if(instance == null)
            instance = new NetworkAddressHelper();
        instanceLock.unlock();
        return instance;
    }

    public final boolean updateNetworkInfo()
    {
        if (ethernetEnabled)
        {
            ipAddress = findLocalIpv4();
            macAddress = findMacAddress();
            if(!ipAddress.equals("") && !ipAddress.equals("127.0.0.1"))
            {
                macAddress.toUpperCase().replace(":", "");
                connectionType = "ETHERNET";
                connected = true;
                return true;
            } else
            {
                connectionType = "";
                ipAddress = "";
                connected = false;
                return false;
            }
        }
        
        if (p2pEnabled)
        {
            // Both P2P values come from JDNS.GetFun50 by key, and a literal "NULL" for either one
            // is treated as missing.
            macAddress = JDNS.getInstance().GetFun50("net.p2p.softap.mac");
            ipAddress = JDNS.getInstance().GetFun50("net.p2p.softap.ip");
            if(!macAddress.equals("NULL") && !ipAddress.equals("NULL"))
            {
                connectionType = "P2PAP";
                connected = true;
                return true;
            } else
            {
                connectionType = "";
                ipAddress = "";
                macAddress = "";
                connected = false;
                return false;
            }
        }
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        // 12 and 13 are the "enabling" and "enabled" soft AP states
        int apState = getWifiApState(wifiManager);
        if(12 == apState || 13 == apState)
        {
            ipAddress = findLocalIpv4();
            macAddress = findMacAddress();
            if(!ipAddress.equals("") && !ipAddress.equals("127.0.0.1"))
            {
                macAddress.toUpperCase().replace(":", "");
                connectionType = "AP";
                connected = true;
                return true;
            } else
            {
                connectionType = "";
                ipAddress = "";
                connected = false;
                return false;
            }
        }
        
        // 3 is the WifiManager state for Wi-Fi enabled.
        if(wifiManager.getWifiState() == 3)
        {
            wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            ipAddress = ip != 0 ? (new StringBuilder()).append(ip & 0xff).append(".").append(ip >> 8 & 0xff).append(".").append(ip >> 16 & 0xff).append(".").append(ip >>> 24).toString() : "127.0.0.1";
            macAddress = wifiInfo.getMacAddress();
            if(!ipAddress.equals("") && !ipAddress.equals("127.0.0.1"))
            {
                // A link that has an IP but no MAC is still reported as disconnected.
                if(macAddress == null)
                {
                    connectionType = "";
                    ipAddress = "";
                    connected = false;
                    return false;
                }
                macAddress.toUpperCase().replace(":", "");
                connectionType = "WIFI";
                connected = true;
                return true;
            } else
            {
                connectionType = "";
                ipAddress = "";
                connected = false;
                return false;
            }
        } else
        {
            ipAddress = "";
            connectionType = "";
            connected = false;
            return false;
        }
    }
    
	/**
	 * Looks up getWifiApState by name at runtime through reflection and calls it. Any reflection
	 * failure returns 14, which is outside the 12 and 13 checked by updateNetworkInfo, so the
	 * hotspot branch is skipped.
	 */
	public static int getWifiApState(WifiManager manager)
	{
		try
		{
			manager.getClass().getDeclaredMethods();
		} catch (SecurityException e)
		{
			return 14;
		}
		try
		{
			Method method = manager.getClass().getMethod("getWifiApState");
			return (Integer) method.invoke(manager);
		} catch (Exception e)
		{
			return 14;
		}
	}
	
	public final String getConnectionType()
	{
	    return connectionType;
	}

	public final boolean isConnected()
	{
	    return connected;
	}

	/**
	 * Scans every interface and keeps the last non-loopback IPv4 address seen, so with several
	 * such addresses the final one in enumeration order wins. Returns "" when none exists or
	 * enumeration fails.
	 */
	private static String findLocalIpv4()
	{
	    String result = "";
	    try
	    {
	        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
	        while(interfaces.hasMoreElements()) 
	        {
	            NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
	            Enumeration addresses = networkInterface.getInetAddresses();
	            while(addresses.hasMoreElements()) 
	            {
	                InetAddress address = (InetAddress)addresses.nextElement();
	                if(!address.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address.getHostAddress()))
	                    result = address.getHostAddress().toString();
	            }
	        }
	    }
	    catch(SocketException | NullPointerException e) { }
	    return result;
	}

	/**
	 * Repeats the search in findLocalIpv4 and takes the hardware address of the interface that
	 * owns the last matching address, so both values come from one interface. The bytes become
	 * upper-case hex pairs joined by colons, e.g. {0x0A, 0x1B, 0xFF} gives "0A:1B:FF". Returns ""
	 * when no address qualifies or that interface reports no hardware address.
	 */
	private String findMacAddress()
	{
	    byte[] hardwareAddress = null;
	    String result = "";
	    try
	    {
	        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
	        while(interfaces.hasMoreElements()) 
	        {
	            NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
	            Enumeration addresses = networkInterface.getInetAddresses();
	            while(addresses.hasMoreElements()) 
	            {
	                InetAddress address = (InetAddress)addresses.nextElement();
	                if(!address.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address.getHostAddress()))
	                    hardwareAddress = networkInterface.getHardwareAddress();
	            }
	        }
	    }
	    catch(SocketException | NullPointerException e) { }
	    if(hardwareAddress != null)
	    {
	        byte[] bytes = hardwareAddress;
	        String formatted = "";
	        for(int index = 0; index < bytes.length; index++)
	        {
	            // Adds a colon before every byte except the first.
	            if(!formatted.equals(""))
	                formatted = (new StringBuilder()).append(formatted).append(":").toString();
	            formatted = (new StringBuilder()).append(formatted).append(String.format("%02X", Byte.valueOf(bytes[index]))).toString();
	        }

	        return formatted;
	    } else
	    {
	        return result;
	    }
	}
    
	/**
	 * Fetched again from the stored Context on each updateNetworkInfo call, before the AP check.
	 */
	private              WifiManager wifiManager;
    private              WifiInfo    wifiInfo;
    private static       NetworkAddressHelper instance     = null;
    private static final Lock                 instanceLock = new ReentrantLock();
    private static       Context              appContext;
    private              String               macAddress;
    private              String               ipAddress;
    private              boolean              connected;
    private              String               connectionType;
    private              boolean              ethernetEnabled;
    private              boolean              p2pEnabled;

}
