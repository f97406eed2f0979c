/*
 * Parses a property-list request body, given as bytes, into public fields, choosing by the request
 * kind stype: play, setProperty, action, stream, setup or teardown. Each kind reads its own keys,
 * and fields it does not touch keep their defaults; an unknown kind leaves every field at its
 * default. Parse errors, wrong value types and missing keys the code does not check for throw
 * inside a branch and are caught there, so the fields set before the failure remain.
 */
package com.hpplay.happyplay;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;

public class plist {
	
	/**
	 * A media URL from play or from a playlistInsert item, or the response URL of
	 * unhandledURLResponse; it is "" when none is given.
	 */
	public String cl = "";
	/**
	 * Taken from Start-Position of play or of a playlistInsert item; 0 when absent, and reset to 0
	 * by unhandledURLResponse.
	 */
	public float sp = 0.0f;
	/**
	 * For play, the given rate, or 0 when play omits it; always 1 for playlistInsert.
	 */
	public float rate = 0.0f;
	/**
	 * XML text of the whole parsed dictionary, kept for setProperty and action.
	 */
	public String xml = "";
    /**
     * XML text of a stream body; param1, param2 and channel below come from the same body.
     */
    public String stream = "";

    public byte[] param1 = null;
    public byte[] param2 = null;

    /**
     * Raw bytes of setup's eiv and ekey, or null when absent.
     */
    public byte[] eiv;
    public byte[] ekey;
    /**
     * Taken from uuid of play or of a playlist item; stays null when absent.
     */
    public String uuid = null;
    public String mtype = "";
    public ArrayList fpsInfo;
    public ArrayList timestampInfo;
    public int sessionId = 0;
    public int deviceId = 0;
    /**
     * Stays 100 unless a stream body carries a channel number.
     */
    public int channel = 100;
    public String mSessionID = "";
    /**
     * timingPort comes from setup's top level and controlPort from its first stream; each is 0
     * when absent.
     */
    public int timingPort = 0;
    public int controlPort = 0;
    /**
     * Filled only by an unhandledURLResponse action; each integer stays 0 when its key is absent,
     * and the data is null when absent.
     */
    public int FCUP_Response_StatusCode = 0;
    public int FCUP_Response_RequestID = 0;
    public byte[] FCUP_Response_Data;
    public int FCUP_Response_ClientInfo = 0;
    /**
     * Taken from the first entry of a setup streams array; 0 when that entry lacks the key.
     */
    public long mStreamConnectionID = 0;
    /**
     * Taken from the first stream of setup or teardown; teardown sets 0 whenever it cannot read a
     * type.
     */
    public int mStreamType = 0;
    public int spf = 0;
    public String sourceVersion = null;
    public boolean audioonly=false;

	/**
	 * model, name and macAddress text from setup, or null when absent.
	 */
	public String model;
	public String name;
	public String macAddress;
    /**
     * Statistics from setProperty, kept as text; from the first missing key onward they stay "".
     */
    public String txUsageAvg = "";
    public String encoderCurrentFPS = "";
    public String sentFramesAvg = "";
    public String queuedFramesAvg = "";
    public String txCapacityAvg = "";
    public String lossAvg = "";

	/**
	 * stype picks the branch. The first four kinds form one if-else chain, and setup and teardown
	 * are tested after it; since stype equals at most one name, at most one branch runs. A null
	 * stype throws NullPointerException.
	 */
	public plist(String stype, byte[] data) {
        if (stype.equals("play")) {
            try {
                NSDictionary dict = (NSDictionary) PropertyListParser.parse(data);
                if (dict == null) {
                    return;
                }
                dict.toXMLPropertyList();
                audioonly =false;
                NSObject cl = dict.get("Content-Location");
                if (cl == null) {
                    NSObject host = dict.get("host");
                    if (host != null) {
                        this.cl = "http://" + host.toString();
                        NSObject path = dict.get("path");
                        if (path != null) {
                            this.cl += path.toString();
                        }
                    } else {
                        this.cl = "";
                    }
                } else {
                    this.cl = cl.toString();
                }
                NSObject audioOnly = dict.get("audioOnly");
                if(audioOnly!=null){
                	// Only a value whose text is exactly "true" turns audio-only on.
                	if(audioOnly.toString().equals("true")){
                		audioonly=true;
                	}
                }
                NSObject muuid = dict.get("uuid");
                if (muuid != null) {
                    uuid = muuid.toString();
                }
                NSNumber msp = (NSNumber) dict.get("Start-Position");
                if (msp != null) {
                    this.sp = msp.floatValue();
                } else {
                    this.sp = 0.0f;
                }
                NSNumber mrate = (NSNumber) dict.get("rate");
                if (mrate != null) {
                    this.rate = mrate.floatValue();
                    // Returning here skips the later setup and teardown checks, which cannot match
                    // "play" anyway.
                    return;
                }
                this.rate = 0.0f;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (stype.equals("setProperty")) {
            try {
                NSDictionary dict2 = (NSDictionary) PropertyListParser.parse(data);
                this.xml = dict2.toXMLPropertyList();
                // get returns null for a missing key and toString on it throws, so the catch
                // leaves that field and every later one at "".
                this.txUsageAvg = dict2.get("txUsageAvg").toString();
                this.encoderCurrentFPS = dict2.get("encoderCurrentFPS").toString();
                this.sentFramesAvg = dict2.get("sentFramesAvg").toString();
                this.queuedFramesAvg = dict2.get("queuedFramesAvg").toString();
                this.txCapacityAvg = dict2.get("txCapacityAvg").toString();
                this.lossAvg = dict2.get("lossAvg").toString();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (stype.equals("action")) {
            try {
                NSDictionary dict3 = (NSDictionary) PropertyListParser.parse(data);
                this.xml = dict3.toXMLPropertyList();
                // type is required, or the branch stops with only xml set. The three handled types
                // also need params, or the branch stops after mtype is set.
                NSString type = (NSString) dict3.get("type");
                NSDictionary params = (NSDictionary) dict3.get("params");
                this.mtype = type.toString();
                // Any other type value sets only xml and mtype.
                if (this.mtype.equals("playlistInsert")) {
                    NSDictionary item = (NSDictionary) params.get("item");
                    NSObject mcl = item.get("Content-Location");
                    if (mcl == null) {
                        NSString host2 = (NSString) item.get("host");
                        NSString path2 = (NSString) item.get("path");
                        // As in "play", the path may be missing.
                        this.cl = host2 != null ? "http://" + host2.toString() + (path2 != null ? path2.toString() : "") : "";
                    } else {
                        this.cl = mcl.toString();
                    }
                    NSNumber msp2 = (NSNumber) item.get("Start-Position");
                    if (msp2 != null) {
                        this.sp = msp2.floatValue();
                    } else {
                        this.sp = 0.0f;
                    }
                    NSString uuid2 = (NSString) item.get("uuid");
                    if (uuid2 != null) {
                        this.uuid = uuid2.toString();
                    }
                    // Inserted items always get rate 1, unlike play, where a missing rate gives 0.
                    this.rate = 1.0f;
                } else if (this.mtype.equals("playlistRemove")) {
                    NSDictionary item2 = (NSDictionary) params.get("item");
                    NSString uuid3 = (NSString) item2.get("uuid");
                    if (uuid3 != null) {
                        this.uuid = uuid3.toString();
                    }
                } else if (this.mtype.equals("unhandledURLResponse")) {
                    // The start position is reset and the response fields are copied from params.
                    this.sp = 0.0f;
                    NSString cl2 = (NSString) params.get("FCUP_Response_URL");
                    if (cl2 != null) {
                        this.cl = cl2.toString();
                    } else {
                        this.cl = "";
                    }
                    NSNumber mStatusCode = (NSNumber) params.get("FCUP_Response_StatusCode");
                    if (mStatusCode != null) {
                        this.FCUP_Response_StatusCode = mStatusCode.intValue();
                    }
                    NSNumber mRequestId = (NSNumber) params.get("FCUP_Response_RequestID");
                    if (mRequestId != null) {
                        this.FCUP_Response_RequestID = mRequestId.intValue();
                    }
                    NSNumber mClientInfo = (NSNumber) params.get("FCUP_Response_ClientInfo");
                    if (mClientInfo != null) {
                        this.FCUP_Response_ClientInfo = mClientInfo.intValue();
                    }
                    NSData mData = (NSData) params.get("FCUP_Response_Data");
                    if (mData != null) {
                        this.FCUP_Response_Data = mData.bytes();
                        // Logs the response bytes decoded with the platform default charset.
                        Logger.info("Server", new String(this.FCUP_Response_Data));
                    } else {
                        this.FCUP_Response_Data = null;
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } else if (stype.equals("stream")) {
            try {
                NSDictionary dict4 = (NSDictionary) PropertyListParser.parse(data);
                this.stream = dict4.toXMLPropertyList();
                // param1 and param2 stay null when absent.
                NSData d1 = (NSData) dict4.get("param1");
                if (d1 != null) {
                    this.param1 = d1.bytes();
                }
                NSData d2 = (NSData) dict4.get("param2");
                if (d2 != null) {
                    this.param2 = d2.bytes();
                }
                NSNumber cn = (NSNumber) dict4.get("channel");
                if (cn != null) {
                    this.channel = cn.intValue();
                }
            } catch (Exception e4) {
                e4.printStackTrace();
                // On failure the raw body is logged as text.
                Logger.info("stream", new String(data));
            }
        }
        // Each top-level setup key sets its field, or null or 0 when the key is absent.
        if (stype.equals("setup")) {
            try {
                NSDictionary dict = (NSDictionary) PropertyListParser.parse(data);
                NSData teiv = (NSData) dict.get("eiv");
                if (teiv != null) {
                    this.eiv = teiv.bytes();
                } else {
                    this.eiv = null;
                }
                NSData tekey = (NSData) dict.get("ekey");
                if (tekey != null) {
                    this.ekey = tekey.bytes();
                } else {
                    this.ekey = null;
                }
                NSNumber ttimingPort = (NSNumber) dict.get("timingPort");
                if (ttimingPort != null) {
                    this.timingPort = ttimingPort.intValue();
                } else {
                    this.timingPort = 0;
                }
                NSString tsourceVersion = (NSString) dict.get("sourceVersion");
                if (tsourceVersion != null) {
                    this.sourceVersion = tsourceVersion.toString();
                } else {
                    this.sourceVersion = null;
                }
                NSString tmodel = (NSString)dict.get("model");
                if(tmodel != null) {
                	this.model = tmodel.toString();
                } else {
                	this.model = null;
                }
                NSString tname = (NSString)dict.get("name");
                if(tname != null) {
                	this.name = tname.toString();
                } else {
                	this.name = null;
                }
                NSString tmacaddress = (NSString)dict.get("macAddress");
                if(tmacaddress != null) {
                	this.macAddress = tmacaddress.toString();
                } else {
                	this.macAddress = null;
                }
                // Without streams the stream fields keep their defaults; with them, only the first
                // entry is read.
                NSArray streams = (NSArray) dict.get("streams");
                if (streams == null) {
                    return;
                }
                NSDictionary stream = (NSDictionary) streams.objectAtIndex(0);
                NSNumber streamConnectionID = (NSNumber) stream.get("streamConnectionID");
                if (streamConnectionID != null) {
                    this.mStreamConnectionID = streamConnectionID.longValue();
                } else {
                    this.mStreamConnectionID = 0;
                }
                NSNumber type = (NSNumber) stream.get("type");
                if (type != null) {
                    this.mStreamType = type.intValue();
                } else {
                    this.mStreamType = 0;
                }
                NSNumber spf2 = (NSNumber) stream.get("spf");
                if (spf2 != null) {
                    this.spf = spf2.intValue();
                } else {
                    this.spf = 0;
                }
                NSNumber mcontrolPort = (NSNumber) stream.get("controlPort");
                if (mcontrolPort != null) {
                    this.controlPort = mcontrolPort.intValue();
                } else {
                    this.controlPort = 0;
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            return;
        }
        // Teardown reads only the first stream's type and falls back to 0 when streams or type is
        // missing or parsing fails.
        if (stype.equals("teardown")) {
            try {
                NSDictionary dict2 = (NSDictionary) PropertyListParser.parse(data);
                NSArray streams2 = (NSArray) dict2.get("streams");
                if (streams2 != null) {
                    NSDictionary stream2 = (NSDictionary) streams2.objectAtIndex(0);
                    stream2.get("streamConnectionID");
                    NSNumber type2 = (NSNumber) stream2.get("type");
                    if (type2 != null) {
                        this.mStreamType = type2.intValue();
                        return;
                    }
                    this.mStreamType = 0;
                    return;
                }
                this.mStreamType = 0;
            } catch (Exception e6) {
                this.mStreamType = 0;
            }
        }
    }
}
