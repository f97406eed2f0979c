/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk), which no served package provides: the common
 * type of the SDK's ads, which the listeners receive to tell their ad from a replaced one.
 */
package com.intowow.sdk;

public interface Ad {
}
