/*
 * Parses the property-list body of one incoming request into public fields, choosing what to read
 * from the action name passed in. "play" and "action" give a media URL, start position and uuid,
 * "stream" gives two byte blobs and a channel, "setup" gives an IV, a key and a timing port, and
 * "setProperty" is only parsed. Any parse or cast failure is printed and leaves the fields at the
 * defaults set at the top of the constructor. An unknown action returns with those defaults.
 */
package com.hpplay.happyplay;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

public final class PlaybackRequest
{
	
	public String actionType;
	public String uuid;
	public String url;
    public float startPosition;
    public int channelIndex;
    public byte[] param1;
    public byte[] param2;
    public byte[] initVector;
    public byte[] encryptionKey;
    public int timingPort;
    
    public PlaybackRequest(String action, byte data[]) 
    {
    	actionType = "";
    	// 100 stays in place when a "stream" body has no "channel" entry or fails to parse.
    	channelIndex = 100;
    	timingPort = 0;
    	url = "";
    	startPosition = 0.0f;
    	param1 = null;
    	param2 = null;
    	uuid = null;
		if (action.equals("play"))
        {
            try
            {
            	NSDictionary req = (NSDictionary) PropertyListParser.parse(data);
            	if(req == null)
            		return;
                req.prepare();
                NSObject contentLocation = req.get("Content-Location");
                if(contentLocation == null)
                {
                	NSObject host =  req.get("host");
                    if(host != null)
                    {
                        url = "http://";
                        url = url + host.toString();
                        NSObject path = req.get("path");
                        if(path != null)
                            url = url + path.toString();
                    } else
                    {
                        url = "";
                    }
                } else
                {
                	url = contentLocation.toString();
                }
                NSObject uuidObject = req.get("uuid");
                if(uuidObject != null)
                    uuid = uuidObject.toString();
                // A Start-Position that is not an NSNumber throws ClassCastException, which the
                // catch prints.
                NSNumber startPositionObject = (NSNumber)req.get("Start-Position");
                if(startPositionObject != null)
                    startPosition = startPositionObject.floatValue();
                else
                    startPosition = 0.0f;
                NSNumber rate = (NSNumber)req.get("rate");
                if(rate != null)
                    rate.floatValue();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } else

        if(action.equals("setProperty"))
        {
            try
            {
            	NSDictionary req = (NSDictionary) PropertyListParser.parse(data);
                req.prepare();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } else

        if(action.equals("action"))
        {
            try
            {
            	// Every lookup below is cast to a fixed plist type, and a missing "params" or
            	// "item" throws NullPointerException. Either way the catch prints the error, and
            	// because actionType is assigned only after item is fetched, it then stays "".
            	NSDictionary currentRequest = (NSDictionary) PropertyListParser.parse(data);
                NSString typeObject = (NSString)currentRequest.get("type");
                NSDictionary currentParams = (NSDictionary)currentRequest.get("params");
                NSDictionary item = (NSDictionary)currentParams.get("item");
                actionType = typeObject.toString();
                // Only playlistInsert and playlistRemove fill fields; any other type only records
                // actionType.
                if(actionType.equals("playlistInsert"))
                {
                    NSObject contentLocation = item.get("Content-Location");
                    if(contentLocation == null)
                    {
                    	NSString host = (NSString)item.get("host");
                        NSString path = (NSString)item.get("path");
                        if(host != null)
                        {
                            url = "http://";
                            url = url + host.toString();
                            if(path != null)
                                url = url + path.toString();
                        }
                    } else
                    {
                        url = contentLocation.toString();
                    }
                    NSNumber startPositionObject = (NSNumber)item.get("Start-Position");
                    if(startPositionObject != null)
                        startPosition = startPositionObject.floatValue();
                    else
                        startPosition = 0.0f;
                    NSString uuid = (NSString)item.get("uuid");
                    if(uuid != null)
                        this.uuid = uuid.toString();
                } else
                if(actionType.equals("playlistRemove"))
                {
                    // Reads only the item's uuid; url and startPosition keep their defaults.
                    NSString uuid = (NSString)item.get("uuid");
                    if(uuid != null)
                        this.uuid = uuid.toString();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } else
        if(action.equals("stream"))
        {
        	
        	NSDictionary req ;
            try
            {
                req = (NSDictionary) PropertyListParser.parse(data);
                
                // Each entry is optional, and a missing one leaves param1, param2 or channelIndex
                // at its default.
                NSData param1Object = (NSData)req.get("param1");
                if(param1Object != null)
                    param1 = param1Object.getBytes();
                NSData param2Object = (NSData)req.get("param2");
                if(param2Object != null)
                    param2 = param2Object.getBytes();
        		NSNumber channelObject = (NSNumber)req.get("channel");
                if(channelObject != null)
                    channelIndex = channelObject.intValue();
                
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                // On failure the raw body is also logged as text, decoded with the platform
                // default charset.
                Logger.error("stream",new String(data));
            }
            
        } else
        if(action.equals("setup"))
        {
            NSDictionary req;
        	try
            {
            	req = (NSDictionary) PropertyListParser.parse(data);
                // The constructor gives initVector and encryptionKey no default, so they stay null
                // when their entries are absent.
                NSData eivObject = (NSData)req.get("eiv");
                if(eivObject != null)
                    initVector = eivObject.getBytes();
                NSData ekeyObject = (NSData)req.get("ekey");
                if(ekeyObject != null)
                    encryptionKey = ekeyObject.getBytes();
                NSNumber timingPortObject = (NSNumber)req.get("timingPort");
                if(timingPortObject != null)
                    timingPort = timingPortObject.intValue();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } else
        {
        	return;
        }
    }
}
