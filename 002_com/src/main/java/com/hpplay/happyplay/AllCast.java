/*
 * Configures a shared AirPlaySession singleton and the app's default SharedPreferences for a host
 * app, and starts or stops casting services by sending broadcasts and service intents through the
 * stored Context. Each constructor points the singleton at the caller's callback channels and
 * clears its slot flags. Every AllCast instance therefore reads and writes the same session state,
 * and the channels of the most recently built instance win. Most setters refuse to act when the
 * Context is null, returning false or -1 or doing nothing; otherwise they store a session field,
 * persist a preference, or both. Mirror support is decided first by scanning the system codec XML
 * and then, as a fallback, by the MediaCodecList API.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AllCast {
    /**
     * Set from the constructor argument and tested by most methods, so passing a null Context to a
     * constructor turns most calls into no-ops.
     */
    private Context mContext;
    /**
     * Process-wide object from AirPlaySession.getInstance(), so the fields written through it are
     * shared by all AllCast instances.
     */
    private AirPlaySession mPlaybackService;

    /**
     * Writes straight to the session without the Context check that most setters have.
     */
    public void SetAirPlayVideoEnable(boolean video) 
    {
        mPlaybackService.airPlayVideoEnable = video;
    }

    public boolean GetAirPlayVideoEnable() {
        return mPlaybackService.airPlayVideoEnable;
    }

    /**
     * The RAOP and slideshow channels on the shared session are left untouched, so values set by
     * an earlier four-argument construction remain.
     */
    public AllCast(Context mContext, iControl control) {
        this.mContext = mContext;

        mPlaybackService = AirPlaySession.getInstance();
        mPlaybackService.controlChannel = control;

        // Clears the first ten slot flags, so any slot marked on the shared session by an earlier
        // publishService call starts unmarked again.
        for (int i = 0; i < 10; i++)
            mPlaybackService.slotFlags[i] = false;
        
        mPlaybackService.context = mContext;
    }


    /**
     * Does the same as the two-argument constructor, and also installs the RAOP and slideshow
     * callbacks on the session.
     */
    public AllCast(Context mContext, iControl control,
                   iRAOP raop, iSlideShow slideShow) {
        this.mContext = mContext;

        mPlaybackService = AirPlaySession.getInstance();
        mPlaybackService.controlChannel = control;
        mPlaybackService.raopChannel = raop;
        mPlaybackService.slideShowChannel = slideShow;

        for (int i = 0; i < 10; i++)
            mPlaybackService.slotFlags[i] = false;

        mPlaybackService.context = mContext;
    }

    public boolean setSlideShowFeatures(String features) {
        if (mContext == null) {
            return false;
        }
        mPlaybackService.slideShowFeatures = features;
        return true;
    }

    //设置PcmDump
    public int setPcmDump(boolean pcmDump) {
        // Returns -1 without a Context, and 0 after storing the flag; setPublishType below follows
        // the same pattern.
        if (mContext == null) {
            return -1;
        }
        mPlaybackService.pcmDump = pcmDump;
        return 0;
    }

    public int setPublishType(boolean publishType) {
        if (mContext == null) {
            return -1;
        }
        mPlaybackService.publishType = publishType;
        return 0;
    }

    /**
     * Stores the service description in the given slot and asks a broadcast receiver to republish
     * it. Returns -2 with no Context, -1 for a slot outside 0..8, and 0 otherwise.
     */
    public int publishService(int slot, String name, String type,
                              String domain, short port, short txtLen, byte[] txtRecord) {

    	if(mContext==null)
    	{
    		return -2;
    	}

    	if (slot < 0 || slot > 8)
    		return -1;

    	ServiceRecord sRecord = new ServiceRecord();
    	sRecord.name = name;
    	sRecord.type = type;
    	sRecord.host = domain;
    	sRecord.port = port;
    	sRecord.data = txtRecord;
    	
    	// Calling again with the same slot replaces the earlier record.
    	mPlaybackService.services[slot] = sRecord;
    	mPlaybackService.slotFlags[slot] = true;

    	Intent publishService = new Intent("com.hpplaysdk.jmdns.REPUBLSH");

    	Bundle bundle = new Bundle();
    	// The receiver's index is one-based: slot 0 is sent as INDEX 1 and slot 8 as INDEX 9.
    	bundle.putInt("INDEX", slot + 1);
    	publishService.putExtras(bundle);
    	mContext.sendBroadcast(publishService);   
    	
    	return 0;
    }

    /**
     * Sends a removal broadcast that uses the same one-based INDEX as publishService; it does not
     * touch the session's services or slotFlags arrays.
     */
    public void removeService(int slot)
    {
    	if(mContext==null)
    	{
    		return ;
    	}
    	
    	if (slot < 0 || slot > 8)
    		return;

    	Intent removeIntent = new Intent("com.hpplaysdk.jmdns.REOVE");
    	Bundle bundle = new Bundle();
    	bundle.putInt("INDEX", slot+1);
    	removeIntent.putExtras(bundle);
    	mContext.sendBroadcast(removeIntent);
    }

    //修改 名称
    public boolean setDeviceName(String name) 
    {	
    	// Stores the name on the session and persists it as the custom name with index 5. Returns
    	// false when there is no Context or the name is null. Unlike changeDeviceName, it sends no
    	// change broadcast.
    	if(mContext==null)
    	{
    		return false;
    	}
    	if (name == null ) 
    	{
			return false;
		}
    	else 
    	{
    		mPlaybackService.deviceName = name;
		}
    	
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        //选中自定义的名称
        editor.putInt("happyplay_name_preference_index", 5);
        editor.putString("happyplay_name_custom", name);
        editor.commit();
        return true;
    }

    //修改 名称
    public boolean setDeviceName(String name, boolean customized) 
    {	
    	// The customized flag picks the stored index: true gives 5 and false gives 0. The name is
    	// saved as the custom name in both cases.
    	if(mContext==null)
    	{
    		return false;
    	}
    	if (name == null ) 
    	{
			return false;
		}
    	else 
    	{
    		mPlaybackService.deviceName = name;
		}
    	
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        //判断是否选中自定义的名称
        if (customized) 
		{
			editor.putInt("happyplay_name_preference_index", 5);
		}
        else 
		{
			editor.putInt("happyplay_name_preference_index", 0);
		}
        editor.putString("happyplay_name_custom", name);
        editor.commit();
        return true;
    }

    //change name
    public boolean changeDeviceName(String name) {
        // Persists the name the same way as setDeviceName(String) and then broadcasts a
        // name-changed intent. Because commit writes synchronously, the preferences already hold
        // the new name when the broadcast goes out.
        if (mContext == null) {
            return false;
        }
        if (name == null) {
            return false;
        } else {
            mPlaybackService.deviceName = name;
        }

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        //选中自定义的名称
        editor.putInt("happyplay_name_preference_index", 5);
        editor.putString("happyplay_name_custom", name);
        editor.commit();
        Intent intent = new Intent("com.hpplaysdk.devicename.CHANGED");
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Persists the flag and also copies it into the session's noTcpDelay field.
     */
    public boolean setNoTCPDelay(boolean delay) {
        if (mContext == null) {
            return false;
        }

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("happyplay_notcpdelay", delay);
        editor.commit();

        mPlaybackService.noTcpDelay = delay;
        return true;
    }

    //change name, customized
    public boolean changeDeviceName(String name, boolean customized) {
        // Combines the index choice of setDeviceName(String, boolean) with the change broadcast of
        // changeDeviceName(String).
        if (mContext == null) {
            return false;
        }
        if (name == null) {
            return false;
        } else {
            mPlaybackService.deviceName = name;
        }

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        //选中自定义的名称
        if (customized) {
            editor.putInt("happyplay_name_preference_index", 5);
        } else {
            editor.putInt("happyplay_name_preference_index", 0);
        }
        editor.putString("happyplay_name_custom", name);
        editor.commit();
        Intent intent = new Intent("com.hpplaysdk.devicename.CHANGED");
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setScreenCodeTimeout(int timeInSeconds)
    {
    	if(mContext==null)
    	{
    		return ;
    	}
    	mPlaybackService.screenCodeTimeout = timeInSeconds;
    }

    public void setSurfaceType(String surfaceType)
    {
    	
    	if(mContext==null)
    	{
    		return ;
    	}
    	mPlaybackService.surfaceType = surfaceType;
    }


    /**
     * Starts both helper services through explicit intents; stopDaemonService stops the same pair.
     */
    public void startDaemonService() 
    {
    	if(mContext==null)
    	{
    		return ;
    	}

        Intent daemonIntent = new Intent();
        daemonIntent.setClass(mContext, daemonService.class);
        mContext.startService(daemonIntent);
        
        Intent sdkServiceForRestartIntent = new Intent();
        sdkServiceForRestartIntent.setClass(mContext, SdkServiceForRestart.class);
        mContext.startService(sdkServiceForRestartIntent);
    }

    public void stopDaemonService() {
    	if(mContext==null)
    	{
    		return ;
    	}

        Intent daemonIntent = new Intent();
        daemonIntent.setClass(mContext, daemonService.class);
        mContext.stopService(daemonIntent);
        
        Intent sdkServiceForRestartIntent = new Intent();
        sdkServiceForRestartIntent.setClass(mContext, SdkServiceForRestart.class);
        mContext.stopService(sdkServiceForRestartIntent);
    }

    /**
     * The action is the package name joined directly to the literal with no separator, unlike the
     * DMR actions, so the receiver must listen for that combined action. stopAirPlayService builds
     * its action the same way.
     */
    public boolean startAirPlayService() 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	Intent startAirplayService = new Intent(mContext.getPackageName() + ("com.hpplaysdk.jmdns.START"));
    	mContext.sendBroadcast(startAirplayService);
    	return true;
    }

    public boolean stopAirPlayService() 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	Intent stopAirplayService = new Intent(mContext.getPackageName() + ("com.hpplaysdk.jmdns.STOP"));
        mContext.sendBroadcast(stopAirplayService);
        return true;
    }

    /**
     * Only broadcasts a request; it does not set the dmrRunning flag that isDMRRuning reads.
     */
    public boolean startDMRService() 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
        Intent intent = new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_START");
        mContext.sendBroadcast(intent);
        return true;
    }

    public boolean stopDMRService() 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
        Intent intent = new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_STOP");
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Returns 0 with no Context, and otherwise the value the session holds.
     */
    public int getAuthorizationId() 
    {
    	if(mContext==null)
    	{
    		return 0;
    	}
    	return mPlaybackService.authorizationId;
    }

    /**
     * Only persists the flag and changes no session field, as do setLeLinkSwitch and setDMRSwitch;
     * setDisplayFrameRateSwitch, by contrast, also updates the session.
     */
    public boolean setAirPlaySwitch(boolean enabled) {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("happyplay_is_enable_airplay", enabled);
        editor.commit();
        return true;
    }

    public boolean setLeLinkSwitch(boolean enabled) {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("happyplay_is_enable_lelink", enabled);
        editor.commit();
        return true;
    }

    public boolean setDMRSwitch(boolean enabled) {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("happyplay_is_enable_dlna", enabled);
        editor.commit();
        return true;
    }

    public boolean setDisplayFrameRateSwitch(boolean enabled) {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("happyplay_is_show_fps", enabled);
        editor.commit();
        mPlaybackService.displayFrameRate = enabled;
        return true;
    }

    /**
     * Reads the persisted preference rather than the session field, and gives false when the
     * preference was never set.
     */
    public boolean getDisplayFrameRateSwitch() {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return sp.getBoolean("happyplay_is_show_fps", false);
    }

    public boolean  setMirrorResolution(String resolution){
        if (mContext == null) {
            return false;
        }
        // The '*' is escaped because split takes a regex, so "1920*1080" gives width 1920 and
        // height 1080. null and a part that is not a number return false.
        if (resolution == null) {
            return false;
        }
        String resolution_parts[] = resolution.split("\\*");
        // For example, "1920*1080*60" splits into three parts and is rejected.
        if (resolution_parts.length != 2) {
            return false;
        }
        int mirror_width = 0;
        int mirror_height = 0;
        try {
            mirror_width = Integer.valueOf(resolution_parts[0]);
            mirror_height = Integer.valueOf(resolution_parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        // Both values are committed together, and only after both have parsed.
        editor.putInt("mirror_resolution_width", mirror_width);
        editor.putInt("mirror_resolution_height", mirror_height);
        editor.commit();
        return true;
    }

    /**
     * The caller's index is one-based, so 1, 2 and 3 are stored as 0, 1 and 2. An input of 0 or
     * below becomes negative after the decrement and is clamped to 0, and 4 becomes 3 and is reset
     * to 0.
     */
    public boolean setMirrorDisplayMode(int displayModeIndex) {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        if (--displayModeIndex < 0) {
        	displayModeIndex = 0;
		}
        if (displayModeIndex > 2) {
            displayModeIndex = 0;
        }
        editor.putInt("mirror_display_mode_index", displayModeIndex);
        editor.commit();
        // The change broadcast is sent only while a mirror session is active; otherwise only the
        // preference is updated.
        if (mPlaybackService.mirrorActive) {
            Intent intent = new Intent("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED");
            mContext.sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Returns -1 with no Context, -2 while the AirPlay service is not running, and otherwise the
     * port the session holds.
     */
    public int getAirPlayPort() 
    {
    	if(mContext==null)
    	{
    		return -1;
    	}

    	if(!mPlaybackService.airPlayRunning) 
    	{
    		return -2;
    	}
    	
    	return mPlaybackService.airPlayPort;
    }
    
    /**
     * Uses the same return codes as getAirPlayPort, for the RAOP service.
     */
    public int getRaopPort() 
    {
    	if(mContext==null)
    	{
    		return -1;
    	}

    	if(!mPlaybackService.raopRunning) 
    	{
    		return -2;
    	}
    	
    	return mPlaybackService.raopPort;
    }
    
    
    
    //获取 AirPlay 服务状态
    public boolean isAirPlayRuning()
    {
    	// A false result also comes back when there is no Context, so false alone does not prove
    	// the service is stopped.
    	if(mContext==null)
    	{
    		return false;
    	}
    	
    	    		
    	return mPlaybackService.airPlayRunning;
    	
    }
    
    //获取 Raop 服务状态
    public boolean isRaopRuning()
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	return mPlaybackService.raopRunning;
    }
    
    //获取 DMR 服务状态
    public boolean isDMRRuning() 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	
    	return mPlaybackService.dmrRunning;
    }

    //开关广播
    public boolean setPublishServiceSwith(boolean publish) 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
      	
    	// Only sets the session flag; it neither publishes nor removes any slot.
    	mPlaybackService.publishServiceEnabled = publish;
    	return true;
    }

    //用于判断是否支持画面投屏
	public boolean isMirrorSupported1() 
	{
		// Looks for a decoder that is not an encoder, whose name lacks the excluded prefix, and
		// that lists video/avc. API 21 and later use the MediaCodecList instance API, API 16 to 20
		// the static one, and older releases report no support.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0版本使用新的方式
			
			boolean codecFound = false;
			MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
			MediaCodecInfo[] mis = mcl.getCodecInfos();
			
			for (int i = 0; i < mis.length; i++) {
				// Skips encoders and codecs named with the excluded prefix; the outer loop stops
				// at the first match.
				if (!mis[i].isEncoder() && 
						!mis[i].getName().startsWith("OMX.google.")) {
					String[] types = mis[i].getSupportedTypes();
					for (int j = 0; j < types.length; j++) {
						if (types[j].equals("video/avc")) {
							codecFound = true;
							break;
						}
					}
				}
				if (codecFound)
					break;
			}
			
			if (codecFound) {
				return true;
			} else {
				return false;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //解码器信息
      
		    boolean codecFound = false;
		    // A NoClassDefFoundError raised while using MediaCodecList is caught and treated as no
		    // support.
		    try {
                int ncodecs = MediaCodecList.getCodecCount();
                for (int i = 0; i < ncodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList
                            .getCodecInfoAt(i);

                    if (!codecInfo.isEncoder() && !codecInfo.getName().startsWith("OMX.google.")) {
                        String[] types = codecInfo.getSupportedTypes();
                        for (int j = 0; j < types.length; j++) {
                            if (types[j].equals("video/avc")) {
                                codecFound = true;
                                break;
                            }
                        }
                    }
                    if (codecFound)
                        break;
                }

                if (codecFound) {
                    return true;
                } else {
                    return false;
                }
            }catch (NoClassDefFoundError e)
        {
             return false;
        }
 
	   } else {
			return false;
		}
	}

    //用于判断是否支持画面投屏
    public boolean isMirrorSupported() 
    {
    	//默认不支持画面投屏
    	boolean isSupported = false;

        // Scans the system codec XML for a MediaCodec element whose first attribute starts with
        // OMX. but not with the excluded prefix. If the file is missing or unreadable, or holds no
        // such entry, the result comes from isMirrorSupported1.
        File codecFile = new File("/system/etc/media_codecs.xml");
        
        FileInputStream inStream = null;
        try 
        {
        	inStream = new FileInputStream(codecFile);
        } catch (Exception e) 
        {
        	// Leaving inStream null here skips parsing entirely.
        	inStream = null;
		}
        
        if (null != inStream) 
        {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory
                        .newInstance();
                XmlPullParser pullParser = factory.newPullParser();
                pullParser.setInput(inStream, "UTF-8");
                int eventType = pullParser.getEventType();
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = pullParser.getName();
                    switch (eventType) 
                    {	
                        case XmlPullParser.START_TAG: {
							if ("MediaCodec".equals(tagName)) {
								// Only the first attribute is checked. For example,
								// name="OMX.vendor.avc.decoder" counts as a match, whatever kind
								// of codec the element describes.
								String attribute = pullParser.getAttributeValue(0);
								if (attribute.startsWith("OMX.")
										&& !attribute.startsWith("OMX.google.")) {
									isSupported = true;
								}
							} 
						}
                    }
                    eventType = pullParser.next();
                }
            }catch (Exception e) 
            {
			}
            // Any parse exception is swallowed while keeping a match already found. The stream is
            // then closed, and errors from close are ignored.
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }
        
        if (isSupported) {
			return true;
		}
        else
        {
        	return isMirrorSupported1();
        }
    }

    /**
     * The length is cast to short, so values above 32767 wrap around; for example, 40000 becomes
     * -25536. The array is stored as given.
     */
    public boolean setAirPlayTXTRecord(byte[] txtRecord, int length) 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	
    	mPlaybackService.airPlayTxtRecord = txtRecord;
    	mPlaybackService.airPlayTxtRecordLength = (short) length;
    	return true;
    }

    /**
     * Stored the same way as by setAirPlayTXTRecord, but for the RAOP record.
     */
    public boolean setRAOPTXTRecord(byte[] txtRecord, int length) 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	
    	mPlaybackService.raopTxtRecord = txtRecord;
    	mPlaybackService.raopTxtRecordLength = (short) length;
    	return true;
    }

    //设置屏幕密码模式 授权或随机
    public boolean setScreenCodeAuthorizedMode(boolean modeAuthorized) 
    {
    	// Only persists the mode; getScreenCodeAuthorizedMode reads it back, with false as the
    	// default.
    	if(mContext==null)
    	{
    		return false;
    	}
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor editor = sp.edit();
    	
    	editor.putBoolean("happyplay_use_screenpassword", modeAuthorized);
    	editor.commit();
    	
    	return true;
    }
    
    //设置AirPlay密码
    public boolean setAirPlayPassword(String password)
    {
    	// Persists the password in the default preferences. getAirPlayPassword returns it, or an
    	// empty string when no password is stored or there is no Context.
    	if(mContext==null)
    	{
    		return false;
    	}
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("happyplay_airplay_password", password);
    	editor.commit();
    	return true;
    }


    public boolean setSyncToDevice(boolean syncToDevice) 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("happyplay_enable_sync_to_device", syncToDevice);
    	editor.commit();
    	return true;
    }

    //获取AirPlay密码模式 授权或随机
    public boolean getScreenCodeAuthorizedMode() 
    {
    	if(mContext==null)
    	{
    		return false;
    	}
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	return sp.getBoolean("happyplay_use_screenpassword", false); //默认是随机的
    	
    }
    
    //获取airplay 密码
    public String getAirPlayPassword()
    {
    	if(mContext==null)
    	{
    		return "";
    	}
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    	return sp.getString("happyplay_airplay_password", "");
    }

    public boolean  setOnlyHisiSemi(boolean use){
    	if(mContext==null)
    	{
    		return false;
    	}
    	mPlaybackService.onlyHisiSemi = use;
    	return true;
    }

    public boolean  setPhotoDisplayMode(boolean type){
    	if(mContext==null)
    	{
    		return false;
    	}
    	mPlaybackService.photoDisplayMode = type;
    	return true;
    }

    /**
     * Switches Logger output on or off; the call is ignored without a Context.
     */
    public void setAllCastDebug(boolean value)
    {
    	if(mContext==null)
    	{
    		return ;
    	}
    	Logger.setEnabled(value);
    }

    public void setAllCastType(String type) 
    {
    	if(mContext==null)
    	{
    		return ;
    	}
    	
    	// The result is true only for a non-null type beginning with "AllCast", such as
    	// "AllCastTV"; null and any other value give false.
    	if (type != null) {
    		if (type.startsWith("AllCast")) {
        		mPlaybackService.allCastType =  true;
        	} else {
        		mPlaybackService.allCastType =  false;
        	}
		}
		else{
			mPlaybackService.allCastType =  false;
		}
    }

    /**
     * Returns null with no Context, and otherwise whatever the JDNS call returns.
     */
    public String getLowDeviceName(String deviceName) {
    	if(mContext==null)
    	{
    		return null;
    	}
        return JDNS.getInstance(mContext).GetFun50(deviceName);
    }

    public void setShowLogo(boolean value)
    {
    	if(mContext==null)
    	{
    		return ;
    	}
    	mPlaybackService.showLogo = value;
    }

    public void setShowTime(int time)
    {
    	if(mContext==null)
    	{
    		return ;
    	}
    	mPlaybackService.showTime = time;
    }

    /**
     * Returns null whether or not a Context is present.
     */
    public String getDlnaurl()
    {
    	if(mContext==null)
    	{
    		return null;
    	}
    	return null;
    }

    public String getVersion()
    {
    	// With an empty channel and version 1.0 this gives CAST-SDK-1.0r; with channel abc it
    	// gives CAST-SDK-abc-1.0r.
    	if(AppConfig.channel.equals("")){
    		return "CAST-SDK-"+AppConfig.version+"r"; 	
    	}else{
    		return "CAST-SDK-"+AppConfig.channel+"-"+AppConfig.version+"r";
    	}    	
    }

    /** 帧率设置
     * 
     * @param fps 帧率取值范围2~119
     * @return true 设置成功 false 设置失败
     */
    public boolean setMaxFps(int fps)
    {
    	// Accepts 2 to 119 inclusive: 1 and 120 are rejected, while 60 is stored.
    	if(mContext==null)
    	{
    		return false;
    	}
    	if (fps<=1 || fps >= 120) {
			return false;
		}
    	mPlaybackService.fpsLimit = fps;
    	return true;
    }

    //获取dlna片源地址
    public String getVideoPlayUrl()
    {
    	// Neither this getter nor most of the methods below check the Context; they read or write
    	// the session directly.
    	return mPlaybackService.videoPlayUrl;
    }
    
    public String getVideoPlayStartTime()
    {
    	return mPlaybackService.videoPlayStartTime;
    }
    
    public void setInstallChanal(String chanal) {
    	mPlaybackService.installChannel=chanal;
	}
    
    
    public void setOnlyoneUser(boolean onlyoneUser){
       	 mPlaybackService.onlyOneUser = onlyoneUser;
    }
    
    public void setRandNum(boolean randNum){
    	mPlaybackService.randNum = randNum;
    }

    /**
     * On the matched device models, "1334*750" is replaced by "1280*720". Any other value,
     * including null, comes back unchanged.
     */
    private String xinPianGuoLv(String string){
    	Log.e("","Build.MODEL = "+Build.MODEL);
    	 boolean result = (Build.MODEL.contains("amlogic") ||
    			 Build.MODEL.equals("n200") ||
    			 Build.MODEL.equals("i71S") ||
    			 Build.MODEL.equals("Q+")
    			 ) ;
    	 
    	 if(  result &&
    			 string!=null &&
    			 string.equals("1334*750")
    			 ){
    		 string = "1280*720";
    	 }
    	
    	return string;
    }
    
    //控制广告播放
    public void  setmIsOpenAD( boolean isOpen){
    	// For this platformId and AppConfig.channel combination, ads stay off whatever isOpen is.
    	if (AppConfig.platformType==1&&AppConfig.channel.equals("letv")) {
    		mPlaybackService.openAd = false;
		}else{
    	  mPlaybackService.openAd = isOpen;
		}
    }

    //通知UI 重启 
    public void SetRestartUI(boolean isOpen){
    	  mPlaybackService.restartUi = isOpen;
    }
    public int getmplaypostionflag(){
        return mPlaybackService.playPositionFlag;
    }
    public int getmplayactiontype(){
        return mPlaybackService.playActionType;
    }
}
