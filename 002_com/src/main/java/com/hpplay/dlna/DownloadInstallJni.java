/*
 * Wraps a shared JDNS instance to start and stop a native download-and-install thread and report
 * its local port, and adds helpers for the device's network identity. getLocalIpAddress walks the
 * network interfaces and fills mIp with IPv4 text and mIf with other address text, which getIp
 * then reads. Call getLocalIpAddress first, or getIp returns null.
 */
package com.hpplay.dlna;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hpplay.happyplay.JDNS;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DownloadInstallJni 
{
	private JDNS jdns = null;
	String mIf = null;
	String mIp = null;
	
	public DownloadInstallJni(Context context)
	{
		jdns = JDNS.getInstance(context);
	}
	
    public void start(String[] ret) //启动下载安装线程
    {
    	jdns.JNIStartDwLdManThread(ret);
    }
    
    public void stop() //停止下载安装
    {
    	Log.e("Test", "*******************************");
    	jdns.JNIStopDwLdManThread(0);
    }
    
    public int GetPort()
    {
    	return jdns.JNIGetLocalPort();
    }
    
    public String intToIp(int i)
    {
	    return (i&0xFF)+"."+((i>>8)&0xFF)+"."+((i>>16)&0xFF)+"."+(i>>>24); 
	}
    
    public String getWifiMac(Context context)
    {
    	WifiManager wifimanage = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wifimanage.getConnectionInfo();
    	String mac = info.getMacAddress();
    	return mac;
    }
    
    public String getWifiMac()
    {
    	// Returns a fixed address whatever the device.
    	return "11:22:33:44:55:66";
    }
    
	/**
	 * True only for four dot-separated groups of 1-3 digits, each at most 255, so all IPv6 text
	 * returns false.
	 */
	public boolean isIp(String addr)
	{ 
		if (addr.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
	    { 
	        // The regex has already ensured four numeric groups, so split and parseInt cannot fail
	        // here.
	        String ips[] = addr.split("\\.");
	        if(Integer.parseInt(ips[0]) <= 255)
	            if(Integer.parseInt(ips[1]) <= 255)
	                if(Integer.parseInt(ips[2]) <= 255)
	                    if(Integer.parseInt(ips[3]) <= 255)
	                       return true;
	    } 
		return false; 
	}
	
	public boolean getLocalIpAddress()
	{
		try
		{
			// Only mIp is reset, so mIf can keep text from an earlier call.
			mIp = null;
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				Log.v("dev 1", "getLocalIpAddress");
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					Log.v("dev 2", inetAddress.getHostAddress());
					if (!inetAddress.isLoopbackAddress())
					{
						String res;
						res = inetAddress.getHostAddress();
						if (isIp(res))
						{
							mIp = res;
							Log.v("dev 4", "ip: " + mIp);
						}
						else
						{
							mIf = res;
							Log.v("dev 5", "if: "+mIf);
						}
						
						// Returns as soon as both fields are set; for example, an IPv6 address
						// followed by an IPv4 one ends the search.
						if (mIp != null && mIf != null)
						{
							Log.v("dev 6", "if:"+mIf+" ip:"+mIp+"!!!!!!!!!!!!!");
							return true;
						}
					}
				}
			}
		}
		catch (SocketException ex)
		{
			// When listing the interfaces fails, the method falls through to false with mIp left
			// null.
			Log.v("dev 3", ex.toString());
		}
		return false;
	}
	
	public String getIp()
	{
		return mIp;
	}
}
