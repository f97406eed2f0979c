package com.hpplay.happyplay;

import android.text.format.Time;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class ClientSession 
{
	public int port;
	public int status;
	public String deviceId;
	public String deviceName;
	public String host;
	public List channels;
	public Socket socket;
	public String token;

	/**
	 * Starts with port and status at -1, empty strings, an empty channel list, and null socket and
	 * token.
	 */
	public ClientSession()
	{
		super();
		new Time();
		host = "";
		port = -1;
		channels = new ArrayList();
		socket = null;
		token = null;
		deviceId = "";
		deviceName = "";
		status = -1;
	}
}
