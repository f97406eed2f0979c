/*
 * Plain holder for one session: ids, names, the main socket, event sockets, media and stream URLs,
 * and numeric state, all public fields with only a constructor.
 */
package com.hpplay.happyplay;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class SessionEntry 
{
	public int port;
	public int status;
	public String deviceId;
	public String deviceName;
	public String sessionId;
	/**
	 * Never null after construction, so callers can add to it without checking.
	 */
	public List<Socket> eventSockets;
	public Socket socket;
	public String uuid;
	public int state;
	public int playerType;
	public String mediaUrl;
	public String streamUrl;

	/**
	 * Starts with port, status and state (no media yet) at -1, empty strings, an empty event socket
	 * list, and null socket and uuid (of the playing item).
	 */
	public SessionEntry()
	{
		super();
		sessionId = "";
		port = -1;
		eventSockets = new ArrayList<Socket>();
		socket = null;
		uuid = null;
		deviceId = "";
		deviceName = "";
		mediaUrl = "";
		streamUrl = "";
		status = -1;
		state = -1;
	}
}
