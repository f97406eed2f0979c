package com.hpplay.happyplay;

import com.hpplay.parser.PlistParser;
import com.hpplay.plist.PlistArray;
import com.hpplay.plist.PlistData;
import com.hpplay.plist.PlistDictionary;
import com.hpplay.plist.PlistNumber;
import com.hpplay.plist.PlistObject;
import com.hpplay.plist.PlistString;

/**
 * Fills the public fields from a binary or XML plist body, chosen by the RTSP action name. Fields
 * that the action does not touch keep the defaults set below, or Java's null for eiv, ekey, model,
 * macAddress and responseData.
 */
public final class RtspRequest {
	public int requestId;
	public byte[] responseData;
	public String url;
	public float startPosition;
	public byte[] param1Data;
	public byte[] param2Data;
	public byte[] eiv;
	public byte[] ekey;
	public String uuid;
	public String actionType;
	public int channel;
	public int timingPort;
	public int controlPort;
	public long streamConnectionId;
	public int streamType;
	public int samplesPerFrame;
	public String sourceVersion;
	public String model;
	public String macAddress;
	public boolean audioOnly;

	/**
	 * Never throws for a parse or type error. Each branch catches it, and fields assigned before
	 * the failure keep their new values.
	 */
	public RtspRequest(String action, byte[] plist) {
		url = "";
		startPosition = 0;
		param1Data = null;
		param2Data = null;
		uuid = null;
		actionType = "";
		// A "stream" body with no channel key leaves this value at 100.
		channel = 100;
		timingPort = 0;
		controlPort = 0;
		requestId = 0;
		streamConnectionId = 0;
		streamType = 0;
		samplesPerFrame = 0;
		sourceVersion = null;
		audioOnly = false;
		if (action.equals("play")) {
			try {
				PlistDictionary rootDict = (PlistDictionary) PlistParser.parse(plist);
				// Only this branch guards against a null parse result. In the others a null root
				// ends in the catch.
				if (rootDict == null) return;

				rootDict.count();
				audioOnly = false;

				PlistObject contentLocationValue = rootDict.get("Content-Location");
				if (contentLocationValue == null) {
					PlistObject hostValue = rootDict.get("host");
					if (hostValue != null) {
						url = "http://" + hostValue.toString();
						PlistObject pathValue = rootDict.get("path");
						if (pathValue != null) {
							url += pathValue.toString();
						}
					} else {
						url = "";
					}
				} else {
					url = contentLocationValue.toString();
				}

				PlistObject audioOnlyValue = rootDict.get("audioOnly");
				if (audioOnlyValue != null) {
					// Only the exact text "true" turns this flag on.
					audioOnly = audioOnlyValue.toString().equals("true");
				}

				PlistObject uuidValue = rootDict.get("uuid");
				if (uuidValue != null) {
					uuid = uuidValue.toString();
				}

				// If Start-Position is not a number, the cast throws. The catch then leaves
				// startPosition at 0 and keeps the url, audioOnly and uuid already set.
				PlistNumber startPositionValue = (PlistNumber) rootDict.get("Start-Position");
				if (startPositionValue != null) {
					startPosition = startPositionValue.floatValue();
				} else {
					startPosition = 0;
				}

				PlistNumber rateValue = (PlistNumber) rootDict.get("rate");
				if (rateValue != null) {
					rateValue.floatValue();
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		if (action.equals("setProperty")) {
			try {
				PlistDictionary rootDict = (PlistDictionary) PlistParser.parse(plist);
				rootDict.count();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		if (action.equals("action")) {
			try {
				PlistDictionary rootDict = (PlistDictionary) PlistParser.parse(plist);
				rootDict.count();
				// With no "type" key, toString on null throws, so actionType stays "" and no field
				// below is set.
				PlistString typeValue = (PlistString) rootDict.get("type");

				PlistDictionary paramsDict = (PlistDictionary) rootDict.get("params");
				actionType = typeValue.toString();

				if (actionType.equals("playlistInsert")) {
					PlistDictionary itemDict = (PlistDictionary) paramsDict.get("item");
					PlistObject contentLocationValue = itemDict.get("Content-Location");
					// Here, unlike "play", host and path are both required. If either is missing,
					// the url is left unchanged through the catch.
					if (contentLocationValue == null) {
						PlistString hostValue = (PlistString) itemDict.get("host");
						PlistString pathValue = (PlistString) itemDict.get("path");
						url = "http://" + hostValue.toString() + pathValue.toString();
					} else {
						url = contentLocationValue.toString();
					}

					PlistNumber startPositionValue = (PlistNumber) itemDict.get("Start-Position");
					if (startPositionValue != null) {
						startPosition = startPositionValue.floatValue();
					} else {
						startPosition = 0;
					}

					PlistString uuidValue = (PlistString) itemDict.get("uuid");
					if (uuidValue != null) {
						uuid = uuidValue.toString();
					}
					return;
				} else if (actionType.equals("playlistRemove")) {
					PlistDictionary itemDict = (PlistDictionary) paramsDict.get("item");
					PlistString uuidValue = (PlistString) itemDict.get("uuid");
					if (uuidValue != null) {
						uuid = uuidValue.toString();
					}
					return;
				} else if (actionType.equals("unhandledURLResponse")) {
					// Any action type other than the three named ones only sets actionType.
					startPosition = 0;
					PlistString urlValue = (PlistString) paramsDict.get("FCUP_Response_URL");
					if (urlValue != null) {
						url = urlValue.toString();
					} else {
						url = "";
					}

					PlistNumber statusCodeValue = (PlistNumber) paramsDict.get("FCUP_Response_StatusCode");
					if (statusCodeValue != null) {
						statusCodeValue.intValue();
					}

					PlistNumber requestIdValue = (PlistNumber) paramsDict.get("FCUP_Response_RequestID");
					if (requestIdValue != null) {
						requestId = requestIdValue.intValue();
					}

					PlistNumber clientInfoValue = (PlistNumber) paramsDict.get("FCUP_Response_ClientInfo");
					if (clientInfoValue != null) {
						clientInfoValue.intValue();
					}

					PlistData dataValue = (PlistData) paramsDict.get("FCUP_Response_Data");
					if (dataValue != null) {
						responseData = dataValue.bytes();
						// Logs the response bytes as text in the platform default charset.
						Logger.info("Server", new String(responseData));
					} else {
						responseData = null;
					}
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		if (action.equals("stream")) {
			try {
				PlistDictionary rootDict = (PlistDictionary) PlistParser.parse(plist);
				rootDict.count();
				PlistData param1Value = (PlistData) rootDict.get("param1");
				if (param1Value != null) {
					param1Data = param1Value.bytes();
				}
				PlistData param2Value = (PlistData) rootDict.get("param2");
				if (param2Value != null) {
					param2Data = param2Value.bytes();
				}
				PlistNumber channelValue = (PlistNumber) rootDict.get("channel");
				if (channelValue != null) {
					channel = channelValue.intValue();
				}
				return;
			} catch (Exception e) {
				// Logs the raw body as text so an unparsable stream plist can be inspected.
				e.printStackTrace();
				Logger.info("stream", new String(plist));
				return;
			}
		}

		// The top-level keys are read before "streams". If "streams" is missing, those keys are
		// set and the stream fields keep their defaults.
		if (action.equals("setup")) {
			try {
				PlistDictionary rootDict = (PlistDictionary) PlistParser.parse(plist);
				PlistData eivValue = (PlistData) rootDict.get("eiv");
				if (eivValue != null) {
					eiv = eivValue.bytes();
				} else {
					eiv = null;
				}

				PlistData ekeyValue = (PlistData) rootDict.get("ekey");
				if (ekeyValue != null) {
					ekey = ekeyValue.bytes();
				} else {
					ekey = null;
				}

				PlistNumber timingPortValue = (PlistNumber) rootDict.get("timingPort");
				if (timingPortValue != null) {
					timingPort = timingPortValue.intValue();
				} else {
					timingPort = 0;
				}

				PlistString sourceVersionValue = (PlistString) rootDict.get("sourceVersion");
				if (sourceVersionValue != null) {
					sourceVersion = sourceVersionValue.toString();
				} else {
					sourceVersion = null;
				}
				PlistString modelValue = (PlistString) rootDict.get("model");
				if (modelValue != null) {
					model = modelValue.toString();
				} else {
					model = null;
				}
				PlistString macAddressValue = (PlistString) rootDict.get("macAddress");
				if (macAddressValue != null) {
					macAddress = macAddressValue.toString();
				} else {
					macAddress = null;
				}

				PlistArray streamsArray = (PlistArray) rootDict.get("streams");
				if (streamsArray == null) {
					return;
				}
				// Only the first stream entry is read. Any further entries are ignored.
				PlistDictionary streamEntry = (PlistDictionary) streamsArray.objectAt(0);

				PlistNumber streamConnectionIdValue = (PlistNumber) streamEntry.get("streamConnectionID");
				if (streamConnectionIdValue != null) {
					streamConnectionId = streamConnectionIdValue.longValue();
				} else {
					streamConnectionId = 0;
				}

				PlistNumber streamTypeValue = (PlistNumber) streamEntry.get("type");
				if (streamTypeValue != null) {
					streamType = streamTypeValue.intValue();
				} else {
					streamType = 0;
				}
				PlistNumber samplesPerFrameValue = (PlistNumber) streamEntry.get("spf");
				if (samplesPerFrameValue != null) {
					samplesPerFrame = samplesPerFrameValue.intValue();
				} else {
					samplesPerFrame = 0;
				}
				PlistNumber controlPortValue = (PlistNumber) streamEntry.get("controlPort");
				if (controlPortValue != null) {
					controlPort = controlPortValue.intValue();
				} else {
					controlPort = 0;
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		if (action.equals("teardown")) {
			try {
				PlistDictionary rootDict = (PlistDictionary) PlistParser.parse(plist);
				PlistArray streamsArray = (PlistArray) rootDict.get("streams");
				if (streamsArray != null) {
					PlistDictionary streamEntry = (PlistDictionary) streamsArray.objectAt(0);
					streamEntry.get("streamConnectionID");
					PlistNumber streamTypeValue = (PlistNumber) streamEntry.get("type");
					if (streamTypeValue != null) {
						streamType = streamTypeValue.intValue();
					} else {
						streamType = 0;
					}
				} else {
					streamType = 0;
				}
				return;
			} catch (Exception e) {
				// Any failure ends with streamType 0, and unlike the other branches nothing is
				// printed.
				streamType = 0;
				return;
			}
		}
	}
}
