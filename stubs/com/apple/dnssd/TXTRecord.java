// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd.TXTRecord): a DNS TXT record in its wire
// form (length-prefixed "key=value" strings, RFC 6763 section 6).
package com.apple.dnssd;

public class TXTRecord {
    private final byte[] rawBytes;

    public TXTRecord(byte[] initBytes) {
        this.rawBytes = initBytes == null ? new byte[0] : initBytes.clone();
    }

    public byte[] getRawBytes() {
        return rawBytes.clone();
    }
}
