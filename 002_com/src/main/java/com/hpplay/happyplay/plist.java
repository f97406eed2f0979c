package com.hpplay.happyplay;

import com.hpplay.a.ByteReader;
import com.hpplay.b.PlistArray;
import com.hpplay.b.PlistData;
import com.hpplay.b.PlistDict;
import com.hpplay.b.PlistNumber;
import com.hpplay.b.PlistString;
import com.hpplay.b.PlistValue;

import java.util.ArrayList;

/**
 * Parses one plist request body into public fields. The value of stype decides which fields are
 * filled, and every other field keeps its default. All parse failures are caught, so a malformed
 * body gives a partly filled object instead of an exception.
 */
public class plist {
	
	public String cl = "";
	public float sp = 0.0f;
	public float rate = 0.0f;
	public String xml = "";
    public String stream = "";

    public byte[] param1 = null;
    public byte[] param2 = null;

    public byte[] eiv;
    public byte[] ekey;
    public String uuid = null;
    public String mtype = "";
    public ArrayList fpsInfo;
    public ArrayList timestampInfo;
    public int sessionId = 0;
    public int deviceId = 0;
    public int channel = 100;
    public String mSessionID = "";
    public int timingPort = 0;
    public int controlPort = 0;
    public int FCUP_Response_StatusCode = 0;
    public int FCUP_Response_RequestID = 0;
    public byte[] FCUP_Response_Data;
    public int FCUP_Response_ClientInfo = 0;
    public long mStreamConnectionID = 0;
    public int mStreamType = 0;
    public int spf = 0;
    public String sourceVersion = null;
    public boolean audioonly=false;

	public String model;
	public String name;
	public String macAddress;
    public String txUsageAvg = "";
    public String encoderCurrentFPS = "";
    public String sentFramesAvg = "";
    public String queuedFramesAvg = "";
    public String txCapacityAvg = "";
    public String lossAvg = "";

	/**
	 * stype must not be null. Recognised values are "play", "setProperty", "action", "stream",
	 * "setup" and "teardown", and any other value leaves every field at its default.
	 */
	public plist(String stype, byte[] data) {
        if (stype.equals("play")) {
            try {
                PlistDict dict = (PlistDict) ByteReader.parse(data);
                // A body that parses to null leaves all fields at their defaults.
                if (dict == null) {
                    return;
                }
                dict.getXml();
                audioonly =false;
                PlistValue cl = dict.get("Content-Location");
                if (cl == null) {
                    PlistValue host = dict.get("host");
                    if (host != null) {
                        this.cl = "http://" + host.toString();
                        PlistValue path = dict.get("path");
                        if (path != null) {
                            this.cl += path.toString();
                        }
                    } else {
                        this.cl = "";
                    }
                } else {
                    this.cl = cl.toString();
                }
                PlistValue audioOnly = dict.get("audioOnly");
                if(audioOnly!=null){
                	// Only the exact text "true" turns audio-only on, and any other value leaves
                	// it false.
                	if(audioOnly.toString().equals("true")){
                		audioonly=true;
                	}
                }
                PlistValue muuid = dict.get("uuid");
                if (muuid != null) {
                    uuid = muuid.toString();
                }
                // A Start-Position that is not a number fails the cast and is caught below, so
                // rate then stays at its default.
                PlistNumber msp = (PlistNumber) dict.get("Start-Position");
                if (msp != null) {
                    this.sp = msp.getFloat();
                } else {
                    this.sp = 0.0f;
                }
                PlistNumber mrate = (PlistNumber) dict.get("rate");
                if (mrate != null) {
                    this.rate = mrate.getFloat();
                    // The early return means the 0.0f fallback below applies only when rate is
                    // absent.
                    return;
                }
                this.rate = 0.0f;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (stype.equals("setProperty")) {
            try {
                PlistDict dict2 = (PlistDict) ByteReader.parse(data);
                this.xml = dict2.getXml();
                // Each of these six keys is required. A missing key throws at toString, and it and
                // the fields after it keep their empty defaults.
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
                PlistDict dict3 = (PlistDict) ByteReader.parse(data);
                this.xml = dict3.getXml();
                // type and params must both be present. If type is missing, the whole action is
                // abandoned with only xml set.
                PlistString type = (PlistString) dict3.get("type");
                PlistDict params = (PlistDict) dict3.get("params");
                this.mtype = type.toString();
                if (this.mtype.equals("playlistInsert")) {
                    PlistDict item = (PlistDict) params.get("item");
                    PlistValue mcl = item.get("Content-Location");
                    if (mcl == null) {
                        PlistString host2 = (PlistString) item.get("host");
                        PlistString path2 = (PlistString) item.get("path");
                        // Unlike "play", host and path are both required here, and a missing one
                        // aborts the action.
                        this.cl = "http://" + host2.toString() + path2.toString();
                    } else {
                        this.cl = mcl.toString();
                    }
                    PlistNumber msp2 = (PlistNumber) item.get("Start-Position");
                    if (msp2 != null) {
                        this.sp = msp2.getFloat();
                    } else {
                        this.sp = 0.0f;
                    }
                    PlistString uuid2 = (PlistString) item.get("uuid");
                    if (uuid2 != null) {
                        this.uuid = uuid2.toString();
                    }
                    // rate is always 1.0f after an insert, whatever the item holds.
                    this.rate = 1.0f;
                } else if (this.mtype.equals("playlistRemove")) {
                    PlistDict item2 = (PlistDict) params.get("item");
                    PlistString uuid3 = (PlistString) item2.get("uuid");
                    if (uuid3 != null) {
                        this.uuid = uuid3.toString();
                    }
                } else if (this.mtype.equals("unhandledURLResponse")) {
                    // sp and cl are set even when the response carries no URL, so they never keep
                    // values from the body's other keys.
                    this.sp = 0.0f;
                    PlistString cl2 = (PlistString) params.get("FCUP_Response_URL");
                    if (cl2 != null) {
                        this.cl = cl2.toString();
                    } else {
                        this.cl = "";
                    }
                    PlistNumber mStatusCode = (PlistNumber) params.get("FCUP_Response_StatusCode");
                    if (mStatusCode != null) {
                        this.FCUP_Response_StatusCode = mStatusCode.getInt();
                    }
                    PlistNumber mRequestId = (PlistNumber) params.get("FCUP_Response_RequestID");
                    if (mRequestId != null) {
                        this.FCUP_Response_RequestID = mRequestId.getInt();
                    }
                    PlistNumber mClientInfo = (PlistNumber) params.get("FCUP_Response_ClientInfo");
                    if (mClientInfo != null) {
                        this.FCUP_Response_ClientInfo = mClientInfo.getInt();
                    }
                    PlistData mData = (PlistData) params.get("FCUP_Response_Data");
                    if (mData != null) {
                        this.FCUP_Response_Data = mData.getBytes();
                        // The response bytes are logged decoded with the platform default charset.
                        Logger.log("Server", new String(this.FCUP_Response_Data));
                    } else {
                        this.FCUP_Response_Data = null;
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } else if (stype.equals("stream")) {
            try {
                PlistDict dict4 = (PlistDict) ByteReader.parse(data);
                // Here the XML goes into stream, not xml.
                this.stream = dict4.getXml();
                PlistData d1 = (PlistData) dict4.get("param1");
                if (d1 != null) {
                    this.param1 = d1.getBytes();
                }
                PlistData d2 = (PlistData) dict4.get("param2");
                if (d2 != null) {
                    this.param2 = d2.getBytes();
                }
                PlistNumber cn = (PlistNumber) dict4.get("channel");
                if (cn != null) {
                    // When the body carries no channel, it stays at its default of 100.
                    this.channel = cn.getInt();
                }
            } catch (Exception e4) {
                e4.printStackTrace();
                // On any failure the raw body is logged as text.
                Logger.log("stream", new String(data));
            }
        }
        // setup resets each absent key explicitly, to null for byte arrays and strings and to 0
        // for numbers.
        if (stype.equals("setup")) {
            try {
                PlistDict dict = (PlistDict) ByteReader.parse(data);
                PlistData teiv = (PlistData) dict.get("eiv");
                if (teiv != null) {
                    this.eiv = teiv.getBytes();
                } else {
                    this.eiv = null;
                }
                PlistData tekey = (PlistData) dict.get("ekey");
                if (tekey != null) {
                    this.ekey = tekey.getBytes();
                } else {
                    this.ekey = null;
                }
                PlistNumber ttimingPort = (PlistNumber) dict.get("timingPort");
                if (ttimingPort != null) {
                    this.timingPort = ttimingPort.getInt();
                } else {
                    this.timingPort = 0;
                }
                PlistString tsourceVersion = (PlistString) dict.get("sourceVersion");
                if (tsourceVersion != null) {
                    this.sourceVersion = tsourceVersion.toString();
                } else {
                    this.sourceVersion = null;
                }
                PlistString tmodel = (PlistString)dict.get("model");
                if(tmodel != null) {
                	this.model = tmodel.toString();
                } else {
                	this.model = null;
                }
                PlistString tname = (PlistString)dict.get("name");
                if(tname != null) {
                	this.name = tname.toString();
                } else {
                	this.name = null;
                }
                PlistString tmacaddress = (PlistString)dict.get("macAddress");
                if(tmacaddress != null) {
                	this.macAddress = tmacaddress.toString();
                } else {
                	this.macAddress = null;
                }
                PlistArray streams = (PlistArray) dict.get("streams");
                if (streams == null) {
                    // Without a streams array the per-stream fields keep their defaults.
                    return;
                }
                // Only the first stream entry is read, and any later entries are ignored.
                PlistDict stream = (PlistDict) streams.get(0);
                PlistNumber streamConnectionID = (PlistNumber) stream.get("streamConnectionID");
                if (streamConnectionID != null) {
                    this.mStreamConnectionID = streamConnectionID.getLong();
                } else {
                    this.mStreamConnectionID = 0;
                }
                PlistNumber type = (PlistNumber) stream.get("type");
                if (type != null) {
                    this.mStreamType = type.getInt();
                } else {
                    this.mStreamType = 0;
                }
                PlistNumber spf2 = (PlistNumber) stream.get("spf");
                if (spf2 != null) {
                    this.spf = spf2.getInt();
                } else {
                    this.spf = 0;
                }
                PlistNumber mcontrolPort = (PlistNumber) stream.get("controlPort");
                if (mcontrolPort != null) {
                    this.controlPort = mcontrolPort.getInt();
                } else {
                    this.controlPort = 0;
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            return;
        }
        // teardown extracts only the first stream's type. An absent key, absent array or any
        // failure leaves mStreamType at 0.
        if (stype.equals("teardown")) {
            try {
                PlistDict dict2 = (PlistDict) ByteReader.parse(data);
                PlistArray streams2 = (PlistArray) dict2.get("streams");
                if (streams2 != null) {
                    PlistDict stream2 = (PlistDict) streams2.get(0);
                    stream2.get("streamConnectionID");
                    PlistNumber type2 = (PlistNumber) stream2.get("type");
                    if (type2 != null) {
                        this.mStreamType = type2.getInt();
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
