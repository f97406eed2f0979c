/*
 * Field-only mutable holder of a service's name, type, host, address, port, data and ready flag.
 */
package com.hpplay.happyplay;

public final class ServiceRecord
{
  public String address;
  public byte[] data;
  public String host;
  public String name;
  public String type;
  public short port;
  public boolean ready;
}
