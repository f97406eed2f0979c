/*
 * Decodes a property list into public fields, choosing which keys to read by the action name. The
 * constructor resets most fields to defaults. Each of the play, setProperty, action, stream, setup
 * and teardown branches then parses plist with PropertyListParser and returns; any other action
 * keeps the defaults. A parse failure, a failed cast or a missing dictionary is caught and ends
 * the branch early, so fields assigned before the failure keep their values.
 */
package com.hpplay.happyplay;

import com.dd.plist.PropertyListParser;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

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

	public RtspRequest(String action, byte[] plist) {
		url = "";
		startPosition = 0;
		param1Data = null;
		param2Data = null;
		uuid = null;
		actionType = "";
		// The channel stays at 100 unless a stream plist supplies its own value.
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
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				if (rootDict == null) return;

				rootDict.count();
				audioOnly = false;

				NSObject contentLocationValue = rootDict.get("Content-Location");
				if (contentLocationValue == null) {
					NSObject hostValue = rootDict.get("host");
					if (hostValue != null) {
						url = "http://" + hostValue.toString();
						NSObject pathValue = rootDict.get("path");
						if (pathValue != null) {
							url += pathValue.toString();
						}
					} else {
						url = "";
					}
				} else {
					url = contentLocationValue.toString();
				}

				NSObject audioOnlyValue = rootDict.get("audioOnly");
				if (audioOnlyValue != null) {
					// Only a value whose text form is exactly "true" sets audioOnly; any other
					// value, or no value, leaves it false.
					audioOnly = audioOnlyValue.toString().equals("true");
				}

				NSObject uuidValue = rootDict.get("uuid");
				if (uuidValue != null) {
					uuid = uuidValue.toString();
				}

				// A Start-Position that is not a number throws ClassCastException. The catch then
				// returns with url, audioOnly and uuid already set.
				NSNumber startPositionValue = (NSNumber) rootDict.get("Start-Position");
				if (startPositionValue != null) {
					startPosition = startPositionValue.floatValue();
				} else {
					startPosition = 0;
				}

				NSNumber rateValue = (NSNumber) rootDict.get("rate");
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
				// The dictionary is parsed, but no field is filled, so the only visible effect is
				// a printed stack trace on bad input.
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				rootDict.count();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		if (action.equals("action")) {
			try {
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				rootDict.count();
				// A missing type makes toString throw NullPointerException, which is caught, so
				// actionType stays empty. A missing params dictionary fails the same way in the
				// playlist branches.
				NSString typeValue = (NSString) rootDict.get("type");

				NSDictionary paramsDict = (NSDictionary) rootDict.get("params");
				actionType = typeValue.toString();

				// The item dictionary inside params is read the same way play reads the root:
				// Content-Location, else host plus an optional path, plus Start-Position and uuid.
				if (actionType.equals("playlistInsert")) {
					NSDictionary itemDict = (NSDictionary) paramsDict.get("item");
					NSObject contentLocationValue = itemDict.get("Content-Location");
					// As in "play", the path may be missing.
					if (contentLocationValue == null) {
						NSString hostValue = (NSString) itemDict.get("host");
						NSString pathValue = (NSString) itemDict.get("path");
						url = hostValue != null ? "http://" + hostValue.toString() + (pathValue != null ? pathValue.toString() : "") : "";
					} else {
						url = contentLocationValue.toString();
					}

					NSNumber startPositionValue = (NSNumber) itemDict.get("Start-Position");
					if (startPositionValue != null) {
						startPosition = startPositionValue.floatValue();
					} else {
						startPosition = 0;
					}

					NSString uuidValue = (NSString) itemDict.get("uuid");
					if (uuidValue != null) {
						uuid = uuidValue.toString();
					}
					return;
				} else if (actionType.equals("playlistRemove")) {
					NSDictionary itemDict = (NSDictionary) paramsDict.get("item");
					NSString uuidValue = (NSString) itemDict.get("uuid");
					if (uuidValue != null) {
						uuid = uuidValue.toString();
					}
					return;
				} else if (actionType.equals("unhandledURLResponse")) {
					// Resets startPosition, then stores the response URL (empty if absent), the
					// request id and the raw response bytes from params.
					startPosition = 0;
					NSString urlValue = (NSString) paramsDict.get("FCUP_Response_URL");
					if (urlValue != null) {
						url = urlValue.toString();
					} else {
						url = "";
					}

					NSNumber statusCodeValue = (NSNumber) paramsDict.get("FCUP_Response_StatusCode");
					if (statusCodeValue != null) {
						statusCodeValue.intValue();
					}

					NSNumber requestIdValue = (NSNumber) paramsDict.get("FCUP_Response_RequestID");
					if (requestIdValue != null) {
						requestId = requestIdValue.intValue();
					}

					NSNumber clientInfoValue = (NSNumber) paramsDict.get("FCUP_Response_ClientInfo");
					if (clientInfoValue != null) {
						clientInfoValue.intValue();
					}

					NSData dataValue = (NSData) paramsDict.get("FCUP_Response_Data");
					if (dataValue != null) {
						responseData = dataValue.bytes();
						// The response bytes are logged as text, decoded with the platform default
						// charset.
						Logger.info("Server", new String(responseData));
					} else {
						responseData = null;
					}
				}
				// Any other action type returns with only actionType set.
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		if (action.equals("stream")) {
			try {
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				rootDict.count();
				// param1Data and param2Data stay null when their keys are absent, and the channel
				// keeps its default of 100.
				NSData param1Value = (NSData) rootDict.get("param1");
				if (param1Value != null) {
					param1Data = param1Value.bytes();
				}
				NSData param2Value = (NSData) rootDict.get("param2");
				if (param2Value != null) {
					param2Data = param2Value.bytes();
				}
				NSNumber channelValue = (NSNumber) rootDict.get("channel");
				if (channelValue != null) {
					channel = channelValue.intValue();
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				// On failure, the raw plist is also logged as text.
				Logger.info("stream", new String(plist));
				return;
			}
		}

		if (action.equals("setup")) {
			try {
				// Each key read below falls back to null or 0 when absent.
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				NSData eivValue = (NSData) rootDict.get("eiv");
				if (eivValue != null) {
					eiv = eivValue.bytes();
				} else {
					eiv = null;
				}

				NSData ekeyValue = (NSData) rootDict.get("ekey");
				if (ekeyValue != null) {
					ekey = ekeyValue.bytes();
				} else {
					ekey = null;
				}

				NSNumber timingPortValue = (NSNumber) rootDict.get("timingPort");
				if (timingPortValue != null) {
					timingPort = timingPortValue.intValue();
				} else {
					timingPort = 0;
				}

				NSString sourceVersionValue = (NSString) rootDict.get("sourceVersion");
				if (sourceVersionValue != null) {
					sourceVersion = sourceVersionValue.toString();
				} else {
					sourceVersion = null;
				}
				NSString modelValue = (NSString) rootDict.get("model");
				if (modelValue != null) {
					model = modelValue.toString();
				} else {
					model = null;
				}
				NSString macAddressValue = (NSString) rootDict.get("macAddress");
				if (macAddressValue != null) {
					macAddress = macAddressValue.toString();
				} else {
					macAddress = null;
				}

				// Without a streams array, the method returns after the session-level keys, so the
				// connection id, stream type, samples per frame and control port keep 0. Only the
				// first stream entry is read.
				NSArray streamsArray = (NSArray) rootDict.get("streams");
				if (streamsArray == null) {
					return;
				}
				NSDictionary streamEntry = (NSDictionary) streamsArray.objectAtIndex(0);

				NSNumber streamConnectionIdValue = (NSNumber) streamEntry.get("streamConnectionID");
				if (streamConnectionIdValue != null) {
					streamConnectionId = streamConnectionIdValue.longValue();
				} else {
					streamConnectionId = 0;
				}

				NSNumber streamTypeValue = (NSNumber) streamEntry.get("type");
				if (streamTypeValue != null) {
					streamType = streamTypeValue.intValue();
				} else {
					streamType = 0;
				}
				NSNumber samplesPerFrameValue = (NSNumber) streamEntry.get("spf");
				if (samplesPerFrameValue != null) {
					samplesPerFrame = samplesPerFrameValue.intValue();
				} else {
					samplesPerFrame = 0;
				}
				// controlPort comes from the stream entry, while timingPort is read from the root
				// dictionary.
				NSNumber controlPortValue = (NSNumber) streamEntry.get("controlPort");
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
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				// Only the first stream's type is kept. streamType ends as 0 when streams or the
				// type key is missing, and also on any exception, which this branch does not
				// print.
				NSArray streamsArray = (NSArray) rootDict.get("streams");
				if (streamsArray != null) {
					NSDictionary streamEntry = (NSDictionary) streamsArray.objectAtIndex(0);
					streamEntry.get("streamConnectionID");
					NSNumber streamTypeValue = (NSNumber) streamEntry.get("type");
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
				streamType = 0;
				return;
			}
		}
	}
}
