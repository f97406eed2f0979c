/*
 * Stand-in for one native of the hpplaymdns library behind JDNS, as a Robolectric shadow (listed
 * under shadows= in robolectric.properties): GetFun50 reads the Android system property of the
 * given name and answers "NULL" when it is not set, the value its callers test for. Every other
 * native of JDNS, the licence calls getFun1 and getFun3 among them, keeps Robolectric's default
 * answer, so the licence stays refused.
 */
package com.hpplay.happyplay;

import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JDNS.class)
public class ShadowJDNS {
    @Implementation
    protected String GetFun50(String name) {
        return SystemProperties.get(name, "NULL");
    }
}
