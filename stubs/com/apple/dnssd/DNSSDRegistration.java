// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd.DNSSDRegistration): a service
// registration; stop() withdraws it. Backed by org.jmdns:jmdns (see DNSSDEmbedded).
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
