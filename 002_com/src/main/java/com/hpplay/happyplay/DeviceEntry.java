package com.hpplay.happyplay;

public final class DeviceEntry
{
  public String name;
  public String version;
  public float progress;
  public String url;
  public String md5;
}
