// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd.DNSSDService): a running DNS-SD operation
// (a registration or a browse) that stop() ends. Backed by org.jmdns:jmdns (see DNSSDEmbedded).
package com.apple.dnssd;

public interface DNSSDService {
    void stop();
}
