/*
 * Java entry points for native audio decoding in the hpplayaudio library, reached through two
 * separately held instances. The static block loads the library once, when the class is
 * initialized. If loading fails the error is only printed, and any later call to a native method
 * then throws. getInstance and getInstance1 each create their own object on the first call and
 * return it afterwards, so callers that use both get two distinct decoder objects.
 */
package com.hpplay.happyplay;

public class aaceld {
    private static aaceld sInstance;

    private static aaceld sInstance1;

    static {
        try {
            // Runs once per class load, before any instance can exist.
            System.loadLibrary("hpplayaudio");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public native void CloseFdkDecoder();

    public native int FdkDecodeAudio(short[] shortArray, Integer numSamples, byte[] rawData, int dataLength);

    public native int FdkDecodeAudioFun1(byte[] rawData, int dataLength, byte[] decodedOutput,
            int[] metadata, String firstOption, String secondOption);

    public native int FdkDecodeAudioFun2(byte[] rawData, int dataLength, byte[] decodedOutput,
            int[] metadata);

    public native int FdkDecodeAudioFun3(byte[] rawData, int dataLength, byte[] decodedOutput,
            int[] metadata);

    public native void FdkDecodeAudioFun6(byte value);

    public native int InitFdkAacDecoder();

    public native void Wait(int delayMs);
    

    public static aaceld getInstance() {
        if (sInstance == null) {
            sInstance = new aaceld();
        }

        return sInstance;
    }

    public static aaceld getInstance1() {
        if (sInstance1 == null) {
            sInstance1 = new aaceld();
        }

        return sInstance1;
    }
}
