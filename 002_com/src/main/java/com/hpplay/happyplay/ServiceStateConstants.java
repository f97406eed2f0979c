package com.hpplay.happyplay;

/**
 * Values are mutable, not final. STARTING (1) sits between IDLE and RUNNING.
 */
public final class ServiceStateConstants {
    public static int STATE_IDLE = 0;
    public static int STATE_RUNNING = 2;
    public static int STATE_STARTING = 1;
    public static int STATE_STOPPED = 3;
}
