// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd.DNSSDException): an error with a
// dns_sd.h error code.
package com.apple.dnssd;

public class DNSSDException extends Exception {
    /** kDNSServiceErr_Unknown */
    public static final int UNKNOWN = -65537;
    /** kDNSServiceErr_ServiceNotRunning */
    public static final int SERVICENOTRUNNING = -65563;

    /**
     * Apple's class returns this code from getErrorCode; here it lives only in the message.
     */
    public DNSSDException(int errorCode) {
        super("DNS-SD error " + errorCode);
    }
}
