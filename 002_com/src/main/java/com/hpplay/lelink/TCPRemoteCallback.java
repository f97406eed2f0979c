/*
 * Empty marker type. TCPRemoteServer passes itself as one to TCPRemoteListener.
 */
package com.hpplay.lelink;

public abstract interface TCPRemoteCallback
{
}
