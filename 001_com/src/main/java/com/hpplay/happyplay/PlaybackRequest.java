package com.hpplay.happyplay;

import com.hpplay.a.BinaryPlistParser;
import com.hpplay.c.RtspBytes;
import com.hpplay.c.RtspHeader;
import com.hpplay.c.RtspMessage;
import com.hpplay.c.RtspNumber;
import com.hpplay.c.RtspString;

/**
 * Parses the binary plist body of one request into public fields, chosen by action. Parse errors
 * are printed and leave whatever was set so far.
 */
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
    	// Defaults are set first, so an unknown action, a null parse or an exception leaves these
    	// values. initVector and encryptionKey stay null.
    	actionType = "";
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
            	RtspMessage req = (RtspMessage) BinaryPlistParser.parse(data);
            	// A null parse result returns with the defaults above.
            	if(req == null)
            		return;
                req.prepare();
                RtspHeader contentLocation = req.get("Content-Location");
                if(contentLocation == null)
                {
                	RtspHeader host =  req.get("host");
                    if(host != null)
                    {
                        url = "http://";
                        url = url + host.toString();
                        RtspHeader path = req.get("path");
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
                RtspHeader uuidObject = req.get("uuid");
                if(uuidObject != null)
                    uuid = uuidObject.toString();
                // A Start-Position that is not an RtspNumber throws ClassCastException, which the
                // catch prints.
                RtspNumber startPositionObject = (RtspNumber)req.get("Start-Position");
                if(startPositionObject != null)
                    startPosition = startPositionObject.floatValue();
                else
                    startPosition = 0.0f;
                RtspNumber rate = (RtspNumber)req.get("rate");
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
            	RtspMessage req = (RtspMessage) BinaryPlistParser.parse(data);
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
            	RtspMessage currentRequest = (RtspMessage) BinaryPlistParser.parse(data);
                RtspString typeObject = (RtspString)currentRequest.get("type");
                // A missing params entry throws before actionType is set. A missing item only
                // throws once an insert or remove reads from it.
                RtspMessage currentParams = (RtspMessage)currentRequest.get("params");
                RtspMessage item = (RtspMessage)currentParams.get("item");
                actionType = typeObject.toString();
                if(actionType.equals("playlistInsert"))
                {
                    RtspHeader contentLocation = item.get("Content-Location");
                    if(contentLocation == null)
                    {
                    	RtspString host = (RtspString)item.get("host");
                        RtspString path = (RtspString)item.get("path");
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
                    RtspNumber startPositionObject = (RtspNumber)item.get("Start-Position");
                    if(startPositionObject != null)
                        startPosition = startPositionObject.floatValue();
                    else
                        startPosition = 0.0f;
                    RtspString uuid = (RtspString)item.get("uuid");
                    if(uuid != null)
                        this.uuid = uuid.toString();
                } else
                if(actionType.equals("playlistRemove"))
                {
                    RtspString uuid = (RtspString)item.get("uuid");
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
        	
        	RtspMessage req ;
            try
            {
                req = (RtspMessage) BinaryPlistParser.parse(data);
                
                RtspBytes param1Object = (RtspBytes)req.get("param1");
                if(param1Object != null)
                    param1 = param1Object.getBytes();
                RtspBytes param2Object = (RtspBytes)req.get("param2");
                if(param2Object != null)
                    param2 = param2Object.getBytes();
        		// channelIndex stays 100 when no channel entry is present.
        		RtspNumber channelObject = (RtspNumber)req.get("channel");
                if(channelObject != null)
                    channelIndex = channelObject.intValue();
                
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                // On failure the raw body is also logged, decoded with the platform default
                // charset.
                Logger.error("stream",new String(data));
            }
            
        } else
        if(action.equals("setup"))
        {
            RtspMessage req;
        	try
            {
            	req = (RtspMessage) BinaryPlistParser.parse(data);
                RtspBytes eivObject = (RtspBytes)req.get("eiv");
                if(eivObject != null)
                    initVector = eivObject.getBytes();
                RtspBytes ekeyObject = (RtspBytes)req.get("ekey");
                if(ekeyObject != null)
                    encryptionKey = ekeyObject.getBytes();
                // timingPort stays 0 when absent.
                RtspNumber timingPortObject = (RtspNumber)req.get("timingPort");
                if(timingPortObject != null)
                    timingPort = timingPortObject.intValue();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } else
        {
        	// Any other action keeps all the defaults.
        	return;
        }
    }
}
