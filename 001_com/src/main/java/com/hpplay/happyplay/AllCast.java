/*
 * Exposes the receiver SDK's settings and control calls. Each call writes fields on the object
 * returned by PlaybackService.getInstance(), writes keys in the default SharedPreferences, sends a
 * broadcast Intent, or starts or stops daemonService. The constructor stores the context, hands
 * the iControl callback to that playback object and clears the first ten channelMask slots. Almost
 * every method first checks the stored context and returns -1, -2, 0, false or an empty string
 * when it is null, before any side effect; setScreenCodeTimeout and getVersion skip that check.
 * Queries about running services and ports read flags and numbers already held on the playback
 * object.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * 定义SDK功能接口
 *
 */

public class AllCast
{
    /**
     * Used for preferences, broadcasts and starting the daemon service; when null, nearly every
     * method returns its failure value and changes nothing.
     */
    private Context mContext;
    /**
     * Playback object whose fields most methods read or write; fetched once in the constructor and
     * kept for the life of this instance.
     */
    private PlaybackService mPlaybackService;

    /**
     * 构造方法
     *
     * @param param_context    上下文对象
     * @param param_controller 回调接口的实例
     */

    public AllCast(Context param_context, iControl param_controller) {
        this.mContext = param_context;
        this.mPlaybackService = PlaybackService.getInstance();
        // Overwrites any controller already stored on the playback object with the callback given
        // here.
        this.mPlaybackService.controller = param_controller;
        int i = 0;
        // Resets flags 0 to 9, while publishService only ever sets slots 0 to 8, so slot 9 is only
        // ever set to false by this class.
        for (  ; i < 10; i += 1) {
            this.mPlaybackService.channelMask[i] = false;
        }
    }

    /**
     * 设置是否开启录音
     *
     * @param param_enable 传true 开启录音 传false 关闭录音
     * @return 上下文为空时返回-1，成功返回0
     */
    public int setPcmDump(boolean param_enable) {
        if (this.mContext == null) {
            return -1;
        }
        this.mPlaybackService.pcmDump = param_enable;
        return 0;
    }


    /**
     * 设置发布类型
     *
     * @param param_status 发布类型标志
     * @return 上下文为空时返回-1，成功返回0
     */
    public int setPublishType(boolean param_status) {
        if (this.mContext == null) {
            return -1;
        }
        // Despite the method name, the flag is written into exitRequested on the playback object,
        // and nothing else changes.
        this.mPlaybackService.exitRequested = param_status;
        return 0;
    }

    /**
     * 增加自定义协议栈
     *
     * @return 上下文为空时返回-2，序号超出0到8时返回-1，成功返回0
     */
    public int publishService(int param_index, String param_name, String param_type, String param_value, short param_deviceid, short param_status, byte[] param_data) {
        // The context is checked first, so a null context returns -2 even when the index is also
        // out of range.
        if (this.mContext == null) {
            return -2;
        }
        // Valid slots are 0 to 8 inclusive; for example 9 or -1 return -1 before anything is
        // stored or broadcast.
        if ((param_index < 0) || (param_index > 8)) {
            return -1;
        }
        DeviceInfo localDeviceInfo;
        (localDeviceInfo = new DeviceInfo()).name = param_name;
        localDeviceInfo.type = param_type;
        localDeviceInfo.value = param_value;
        // The short device id argument is stored as the entry's port field.
        localDeviceInfo.port = param_deviceid;
        localDeviceInfo.data = param_data;
        // Entry and mask flag are written before the broadcast, so they are already in place when
        // the REPUBLSH intent goes out.
        this.mPlaybackService.cpuEntries[param_index] = localDeviceInfo;
        this.mPlaybackService.channelMask[param_index] = true;
        Intent localIntent = new Intent("com.hpplaysdk.jmdns.REPUBLSH");
        Bundle localBundle = new Bundle();
        // The index sent is one-based: slot 0 is broadcast as INDEX 1 and slot 8 as INDEX 9.
        localBundle.putInt("INDEX", param_index + 1);
        localIntent.putExtras(localBundle);
        this.mContext.sendBroadcast(localIntent);
        return 0;
    }

    /**
     * 移除自定义协议栈
     */
    public void removeService(int param_index) {
        if (this.mContext == null) {
            return;
        }
        // Same 0 to 8 range as publishService, but because the method is void an invalid index or
        // null context just returns without any signal.
        if ((param_index < 0) || (param_index > 8)) {
            return;
        }
        // Only the broadcast is sent; the cpuEntries slot and its channelMask flag are not touched
        // here.
        Intent localIntent = new Intent("com.hpplaysdk.jmdns.REOVE");
        Bundle localBundle = new Bundle();
        localBundle.putInt("INDEX", param_index + 1);
        localIntent.putExtras(localBundle);
        this.mContext.sendBroadcast(localIntent);
    }




    /**
     * 改变投屏接收端的名称并保存
     *
     * @param protocolName 名称字符串
     */

    public boolean setDeviceName(String protocolName) {
        // Returns false only for a null context or null name; otherwise it writes the in-memory
        // name and both preference keys.
        if (this.mContext == null) {
            return false;
        }
        if (protocolName == null) {
            return false;
        }
        this.mPlaybackService.protocolName = protocolName;
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        // These are the same writes the two-argument form makes when persist is true.
        sharedPreferencesElf.putInt("happyplay_name_preference_index", 5);
        sharedPreferencesElf.putString("happyplay_name_custom", protocolName);
        // The boolean result of commit is not checked, so the method returns true even if the
        // write to storage fails.
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 改变投屏接收端的名称
     *
     * @param protocolName 名称字符串
     * @param persist      true 时名称索引设为5，false 时设为0
     */
    public boolean setDeviceName(String protocolName, boolean persist) {
        if (this.mContext == null) {
            return false;
        }
        if (protocolName == null) {
            return false;
        }
        this.mPlaybackService.protocolName = protocolName;
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        // Only the stored index depends on persist, 5 for true and 0 for false; the custom name
        // and the in-memory name are written either way.
        if (persist) {
            sharedPreferencesElf.putInt("happyplay_name_preference_index", 5);
        } else {
            sharedPreferencesElf.putInt("happyplay_name_preference_index", 0);
        }
        sharedPreferencesElf.putString("happyplay_name_custom", protocolName);
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 改变投屏接收端的名称并保存，然后广播名称已改变
     *
     * @param protocolName 名称字符串
     */
    public boolean changeDeviceName(String protocolName) {
        if (this.mContext == null) {
            return false;
        }
        if (protocolName == null) {
            return false;
        }
        this.mPlaybackService.protocolName = protocolName;
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        sharedPreferencesElf.putInt("happyplay_name_preference_index", 5);
        sharedPreferencesElf.putString("happyplay_name_custom", protocolName);
        sharedPreferencesElf.commit();
        // The broadcast goes out after commit, so the new name is already stored when it is sent;
        // setDeviceName makes the same writes without broadcasting.
        Intent localIntent = new Intent("com.hpplaysdk.devicename.CHANGED");
        this.mContext.sendBroadcast(localIntent);
        return true;
    }

    /**
     * 改变投屏接收端的名称，然后广播名称已改变
     *
     * @param protocolName 名称字符串
     * @param persist      true 时名称索引设为5，false 时设为0
     */
    public boolean changeDeviceName(String protocolName, boolean persist) {
        if (this.mContext == null) {
            return false;
        }
        if (protocolName == null) {
            return false;
        }
        this.mPlaybackService.protocolName = protocolName;
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        if (persist) {
            sharedPreferencesElf.putInt("happyplay_name_preference_index", 5);
        } else {
            sharedPreferencesElf.putInt("happyplay_name_preference_index", 0);
        }
        sharedPreferencesElf.putString("happyplay_name_custom", protocolName);
        sharedPreferencesElf.commit();
        Intent localIntent = new Intent("com.hpplaysdk.devicename.CHANGED");
        this.mContext.sendBroadcast(localIntent);
        return true;
    }

    /**
     * 设置投屏码超时时间
     *
     * @param param_timeout 超时时间
     */
    public void setScreenCodeTimeout(int param_timeout) {
        // No context check, unlike most methods; the value is stored as given into idleTimeoutMs.
        this.mPlaybackService.idleTimeoutMs = param_timeout;
    }

    /**
     * 启动后台守护服务
     */
    public void startDaemonService() {
        Intent localIntent;
        if (this.mContext == null) {
            return;
        }
        (localIntent = new Intent()).setClass(this.mContext, daemonService.class);
        this.mContext.startService(localIntent);
    }

    /**
     * 停止后台守护服务
     */
    public void stopDaemonService() {
        Intent localIntent;
        if (this.mContext == null) {
            return;
        }
        (localIntent = new Intent()).setClass(this.mContext, daemonService.class);
        // stopService with an Intent built the same way targets the same service class that
        // startDaemonService launched.
        this.mContext.stopService(localIntent);
    }

    /**
     * 通过广播启动AirPlay服务
     */
    public boolean startAirPlayService() {
        if (this.mContext == null) {
            return false;
        }
        // Returns true once the broadcast is sent; the result does not say whether any receiver
        // acted on it.
        Intent localIntent = new Intent("com.hpplaysdk.jmdns.START");
        this.mContext.sendBroadcast(localIntent);
        return true;
    }

    /**
     * 通过广播停止AirPlay服务
     */
    public boolean stopAirPlayService() {
        if (this.mContext == null) {
            return false;
        }
        Intent localIntent = new Intent("com.hpplaysdk.jmdns.STOP");
        this.mContext.sendBroadcast(localIntent);
        return true;
    }

    /**
     * 启动DLNA投屏服务
     */
    public boolean startDMRService() {
        if (this.mContext == null) {
            return false;
        }
        // Same pattern as the start and stop calls above: a fixed action string broadcast without
        // extras.
        Intent localIntent = new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_START");
        this.mContext.sendBroadcast(localIntent);
        return true;
    }

    /**
     * 停止DLNA投屏服务
     */
    public boolean stopDMRService() {
        if (this.mContext == null) {
            return false;
        }
        Intent localIntent = new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_STOP");
        this.mContext.sendBroadcast(localIntent);
        return true;
    }

    /**
     * 获取当前授权ID
     *
     * @return 授权ID，上下文为空时返回0
     */
    public int getAuthorizationId() {
        if (this.mContext == null) {
            return 0;
        }
        // Returns selectedDevice; 0 is also the null-context result, so the two cases look the
        // same to a caller.
        return this.mPlaybackService.selectedDevice;
    }

    /**
     * 设置airplay 开关
     *
     * @param param_enable true 运行，false 停止
     */
    public boolean setAirPlaySwitch(boolean param_enable) {
        if (this.mContext == null) {
            return false;
        }
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        // Only the preference changes; no broadcast is sent here.
        sharedPreferencesElf.putBoolean("happyplay_is_enable_airplay", param_enable);
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 设置dlna 开关
     *
     * @param param_enable true 运行，false 停止
     */
    public boolean setDMRSwitch(boolean param_enable) {
        if (this.mContext == null) {
            return false;
        }
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        sharedPreferencesElf.putBoolean("happyplay_is_enable_dlna", param_enable);
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 显示接收端的帧率
     *
     * @param param_enable 为true显示
     */
    public boolean setDisplayFrameRateSwitch(boolean param_enable) {
        if (this.mContext == null) {
            return false;
        }
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        sharedPreferencesElf.putBoolean("happyplay_is_show_fps", param_enable);
        sharedPreferencesElf.commit();
        // Besides the preference, the same flag is copied into the playback object's scanning
        // field.
        this.mPlaybackService.scanning = param_enable;
        return true;
    }

    /**
     * 设置镜像输出码流分辨率
     *
     * @param param_dpi 格式为 宽*高
     * @return 格式不对时返回false
     */
    public boolean setMirrorResolution(String param_dpi) {
        if (this.mContext == null) {
            return false;
        }
        String[] arrayOfString;
        // Splits on a literal asterisk. "1920*1080" gives 1920 and 1080, and "1920x1080" gives one
        // part and returns false, as do null and parts that are not numbers. Trailing empty parts
        // are dropped, so "1920*1080*" is still accepted.
        if ((param_dpi == null) || (arrayOfString = param_dpi.split("\\*"))
                .length != 2) {
            return false;
        }
        int i;
        int j;
        try {
            // Integer.valueOf rejects spaces and other non-digit text, so " 1280*720" returns
            // false while "1280*720" stores width 1280 and height 720.
            i = Integer.valueOf(arrayOfString[0]).intValue();
            j = Integer.valueOf(arrayOfString[1]).intValue();
        } catch (NumberFormatException e) {
            return false;
        }
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        sharedPreferencesElf.putInt("mirror_resolution_width", i);
        sharedPreferencesElf.putInt("mirror_resolution_height", j);
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 设置镜像清晰模式
     *
     * @param param_mode 取值1到3，超出范围按1处理
     */
    public boolean setMirrorDisplayMode(int param_mode) {
        if (this.mContext == null) {
            return false;
        }
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        int i = param_mode;
        // Maps the one-based mode to a zero-based index: 1 gives 0, 2 gives 1, 3 gives 2; 0 or
        // negatives clamp to 0, and 4 or more first become 3 or more and are then reset to 0
        // below.
        i = i - 1 >= 0 ? i - 1 : 0;
        if (i > 2) {
            i = 0;
        }
        Editor sharedPreferencesElf = localSharedPreferences.edit();
        sharedPreferencesElf.putInt("mirror_display_mode_index", i);
        sharedPreferencesElf.commit();
        // The change is broadcast only while hasVideo is set; otherwise only the preference is
        // updated.
        if (this.mPlaybackService.hasVideo) {
            Intent localIntent = new Intent("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED");
            this.mContext.sendBroadcast(localIntent);
        }
        return true;
    }

    /**
     * 获得airplay 服务端口
     *
     * @return airplay 服务端口  返回-1表示上下文为空， 返回-2表示服务未运行
     */

    public int getAirPlayPort() {
        if (this.mContext == null) {
            return -1;
        }
        // usingTls is the same flag isAirPlayRuning returns, and the port itself is read from
        // scanInterval.
        if (!this.mPlaybackService.usingTls) {
            return -2;
        }
        return this.mPlaybackService.scanInterval;
    }

    /**
     * 获得raop 服务端口
     *
     * @return raop 服务端口  返回-1表示上下文为空，返回-2表示服务未运行
     */
    public int getRaopPort() {
        if (this.mContext == null) {
            return -1;
        }
        // Same pattern: usingUdp is the flag isRaopRuning returns, and the port is read from
        // discoveryPort.
        if (!this.mPlaybackService.usingUdp) {
            return -2;
        }
        return this.mPlaybackService.discoveryPort;
    }

    /**
     * airplay 服务是否运行
     *
     * @return true 运行，false 停止
     */
    public boolean isAirPlayRuning() {
        if (this.mContext == null) {
            return false;
        }
        return this.mPlaybackService.usingTls;
    }

    /**
     * raop 服务是否运行
     *
     * @return true 运行，false 停止
     */
    public boolean isRaopRuning() {
        if (this.mContext == null) {
            return false;
        }
        return this.mPlaybackService.usingUdp;
    }

    /**
     * dlna 服务是否运行
     *
     * @return true 运行，false 停止
     */
    public boolean isDMRRuning() {
        if (this.mContext == null) {
            return false;
        }
        // The DMR running state is the usingRtp flag on the playback object.
        return this.mPlaybackService.usingRtp;
    }

    /**
     * 设置是否发布服务
     *
     * @param param_enable true 发布，false不发布
     */
    public boolean setPublishServiceSwith(boolean param_enable) {
        if (this.mContext == null) {
            return false;
        }
        // The switch is kept in supportsAudio on the playback object, not in preferences.
        this.mPlaybackService.supportsAudio = param_enable;
        return true;
    }

    /**
     * 是否支持开启镜像投屏
     * 查找非 OMX.google. 软件实现的 video/avc 解码器
     *
     * @return true支持 false 不支持
     */
    public boolean isMirrorSupported() {
        // From API 21 the instance API is used with ALL_CODECS; older versions walk the static
        // codec index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList localMediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecInfos = localMediaCodecList.getCodecInfos();
            int k = codecInfos.length;
            // i works as a found flag: it becomes 1 at the first matching decoder and ends the
            // inner loop, and the check below then ends the outer one.
            int i = 0;
            for (int j = 0; j < k; j += 1) {
                MediaCodecInfo localMediaCodecInfo = codecInfos[j];
                // Encoders and codecs whose names start with the software prefix are skipped; the
                // MIME comparison is exact and case-sensitive.
                if ((!localMediaCodecInfo.isEncoder()) && (!localMediaCodecInfo.getName().startsWith("OMX.google."))) {
                    String[] strings = localMediaCodecInfo.getSupportedTypes();
                    for (int m = 0; m < strings.length; m += 1) {
                        if (strings[m].equals("video/avc")) {
                            i = 1;
                            break;
                        }
                    }
                    if (i != 0) {
                        break;
                    }
                }
            }
            if (i != 0) {
                return true;
            }
            return false;
        }
        // Same search as above, done through the older index-based codec API.
        int k = MediaCodecList.getCodecCount();
        int i = 0;
        for (int j = 0; j < k; j += 1) {
            MediaCodecInfo localMediaCodecInfo = MediaCodecList.getCodecInfoAt(j);
            if ((!localMediaCodecInfo.isEncoder()) && (!localMediaCodecInfo.getName().startsWith("OMX.google."))) {
                String[] localSTRING = localMediaCodecInfo.getSupportedTypes();
                for (int m = 0; m < localSTRING.length; m += 1) {
                    if (localSTRING[m].equals("video/avc")) {
                        i = 1;
                        break;
                    }
                }
                if (i != 0) {
                    break;
                }
            }
        }
        if (i != 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置 AirPlay TXTRecord 数据
     *
     * @param param_sharedkey TXTRecord 数据
     * @param param_codectype 以 short 保存的数值
     */
    public boolean setAirPlayTXTRecord(byte[] param_sharedkey, int param_codectype) {
        if (this.mContext == null) {
            return false;
        }
        // The array reference is stored, not a copy, so later changes the caller makes to it are
        // seen through the playback object.
        this.mPlaybackService.sharedKey = param_sharedkey;
        // The cast keeps the low 16 bits: 40000 is stored as -25536 and 70000 as 4464.
        this.mPlaybackService.codecType = ((short) param_codectype);
        return true;
    }

    /**
     * 设置 RAOP TXTRecord 数据
     *
     * @param param_sharedkey TXTRecord 数据
     * @param param_codectype 以 short 保存的数值
     */
    public boolean setRAOPTXTRecord(byte[] param_sharedkey, int param_codectype) {
        if (this.mContext == null) {
            return false;
        }
        // Same handling as the AirPlay setter, but the bytes go to aesIv and the number to
        // payloadType.
        this.mPlaybackService.aesIv = param_sharedkey;
        this.mPlaybackService.payloadType = ((short) param_codectype);
        return true;
    }

    /**
     * 设置是否使用投屏密码授权
     */
    public boolean setScreenCodeAuthorizedMode(boolean param_mode) {
        if (this.mContext == null) {
            return false;
        }
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        // Only the preference is written; getScreenCodeAuthorizedMode reads the same key back with
        // a default of false.
        sharedPreferencesElf.putBoolean("happyplay_use_screenpassword", param_mode);
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 设置播放密码
     *
     * @param param_password 密码参数
     */
    public boolean setAirPlayPassword(String param_password) {
        if (this.mContext == null) {
            return false;
        }
        Editor sharedPreferencesElf = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        // Stored in preferences under the key that getAirPlayPassword reads.
        sharedPreferencesElf.putString("happyplay_airplay_password", param_password);
        sharedPreferencesElf.commit();
        return true;
    }

    /**
     * 获取授权模式
     */
    public boolean getScreenCodeAuthorizedMode() {
        if (this.mContext == null) {
            return false;
        }
        // Reads straight from preferences, so it reflects the last committed
        // setScreenCodeAuthorizedMode call, or false if none was made.
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean("happyplay_use_screenpassword", false);
    }


    /**
     * 获取播放密码
     *
     * @return 密码参数
     */
    public String getAirPlayPassword() {
        if (this.mContext == null) {
            return "";
        }
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString("happyplay_airplay_password", "");
    }

    /**
     * 设置图片显示模式
     *
     * @param param_photomode 图片显示模式标志
     */
    public boolean setPhotoDisplayMode(boolean param_photomode) {
        if (this.mContext == null) {
            return false;
        }
        // The mode flag is stored in cacheEnabled on the playback object.
        this.mPlaybackService.cacheEnabled = param_photomode;
        return true;
    }

    /**
     * 打印debug
     *
     * @param param_debug false 不打印， true 打印
     */
    public void setAllCastDebug(boolean param_debug) {
        if (this.mContext == null) {
            return;
        }
        // Passed to the static DebugLog.setDebug, so the setting is not tied to this AllCast
        // instance.
        DebugLog.setDebug(param_debug);
    }


    /**
     * 获得sdk版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        // A fixed string, returned even when the context is null.
        return "CAST-SDK-1.1.2.9r";
    }


}
