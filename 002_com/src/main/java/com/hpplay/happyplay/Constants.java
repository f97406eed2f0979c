package com.hpplay.happyplay;

/** Build constants of the DLNA renderer. */
public final class Constants {
    /** The OEM name of this build: the channel from AppConfig (the branches test it against "letv"). */
    public static final String OEM_LETV = AppConfig.channel;
}
