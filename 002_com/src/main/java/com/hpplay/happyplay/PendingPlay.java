/*
 * A plain mutable holder for one play request: its URL, session, start offset, sender address and
 * uuid.
 */
package com.hpplay.happyplay;

public final class PendingPlay
{
  public String url;
  public String sessionId;
  public float startPosition;
  public String clientAddress;
  public String uuid;
}
