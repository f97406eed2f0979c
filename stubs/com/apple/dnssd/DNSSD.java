// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd.DNSSD): register and browse DNS-SD
// services. The work is done by org.jmdns:jmdns on the embedded daemon's JmDNS instance (see
// DNSSDEmbedded); results come back on the daemon's thread, as with the real API.
package com.apple.dnssd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class DNSSD {

    /**
     * flags, ifIndex and host are ignored here, so every service goes out on the interface of the
     * JmDNS instance with that host as its target. Apple's register uses them to choose the
     * interface and the SRV target host. A null or empty service name is passed to JmDNS as it is,
     * whereas Apple's API puts the computer name in its place.
     */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType, String domain,
                                             String host, int port, TXTRecord txtRecord, RegisterListener listener)
            throws DNSSDException {
        if (port < 0 || port > 0xFFFF) {
            throw new DNSSDException(-65540); // kDNSServiceErr_BadParam
        }
        Registration registration = new Registration();
        byte[] txt = txtRecord == null ? new byte[0] : txtRecord.getRawBytes();
        String type = qualify(regType, domain);
        DNSSDEmbedded.submit(() -> {
            JmDNS jmdns = DNSSDEmbedded.jmdns;
            if (jmdns == null || registration.stopped) {
                listener.operationFailed(registration, DNSSDException.SERVICENOTRUNNING);
                return;
            }
            ServiceInfo info = ServiceInfo.create(type, serviceName, port, 0, 0, txt);
            try {
                jmdns.registerService(info);
            } catch (IOException | RuntimeException e) {
                listener.operationFailed(registration, DNSSDException.UNKNOWN);
                return;
            }
            registration.jmdns = jmdns;
            registration.info = info;
            System.out.println("mdnsd: registered \"" + info.getName() + "\" " + type + " port " + port + " TXT keys " + txtKeys(txt));
            registered.add(registration);
            for (Browser b : browsers) {
                if (b.type.equalsIgnoreCase(type)) {
                    b.found(info.getName());
                }
            }
            listener.serviceRegistered(registration, 0, info.getName(), regType + ".", info.getDomain() + ".");
        });
        return registration;
    }

    public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        if (DNSSDEmbedded.jmdns == null) {
            throw new DNSSDException(DNSSDException.SERVICENOTRUNNING);
        }
        Browser browser = new Browser(qualify(regType, null), regType, listener);
        DNSSDEmbedded.submit(() -> {
            JmDNS jmdns = DNSSDEmbedded.jmdns;
            if (jmdns == null || browser.stopped) {
                listener.operationFailed(browser, DNSSDException.SERVICENOTRUNNING);
                return;
            }
            browser.jmdns = jmdns;
            browsers.add(browser);
            // Like mDNSResponder, a browse also answers from this host's own registrations.
            for (Registration r : registered) {
                if (r.info.getType().equalsIgnoreCase(browser.type)) {
                    browser.found(r.info.getName());
                }
            }
            jmdns.addServiceListener(browser.type, browser);
        });
        return browser;
    }

    /** This daemon's own registrations and browses; used only on the daemon thread. */
    static final List<Registration> registered = new ArrayList<>();
    static final List<Browser> browsers = new ArrayList<>();

    private static List<String> txtKeys(byte[] txt) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < txt.length; i += 1 + (txt[i] & 0xFF)) {
            String entry = new String(txt, i + 1, Math.min(txt[i] & 0xFF, txt.length - i - 1), StandardCharsets.UTF_8);
            int eq = entry.indexOf('=');
            keys.add(eq < 0 ? entry : entry.substring(0, eq));
        }
        return keys;
    }

    // "_airplay._tcp" in domain ""/null → "_airplay._tcp.local."
    private static String qualify(String regType, String domain) {
        String d = (domain == null || domain.isEmpty()) ? "local." : domain;
        if (!d.endsWith(".")) {
            d += ".";
        }
        String t = regType.endsWith(".") ? regType : regType + ".";
        return t + d;
    }

    private static final class Registration implements DNSSDRegistration {
        volatile boolean stopped;
        JmDNS jmdns;
        ServiceInfo info;

        @Override
        public void stop() {
            stopped = true;
            DNSSDEmbedded.submit(() -> {
                if (registered.remove(this)) {
                    System.out.println("mdnsd: deregistered \"" + info.getName() + "\" " + info.getType());
                    for (Browser b : browsers) {
                        if (b.type.equalsIgnoreCase(info.getType())) {
                            b.lost(info.getName());
                        }
                    }
                }
                JmDNS running = jmdns;
                if (running != null && running == DNSSDEmbedded.jmdns) {
                    // The goodbye announcements take a while; the daemon goes on meanwhile.
                    Thread goodbye = new Thread(() -> running.unregisterService(info), "mdnsd-goodbye");
                    goodbye.setDaemon(true);
                    goodbye.start();
                }
                jmdns = null;
            });
        }
    }

    private static final class Browser implements DNSSDService, ServiceListener {
        final String type;
        final String regType;
        final BrowseListener listener;
        volatile boolean stopped;
        JmDNS jmdns;

        Browser(String type, String regType, BrowseListener listener) {
            this.type = type;
            this.regType = regType.endsWith(".") ? regType : regType + ".";
            this.listener = listener;
        }

        @Override
        public void stop() {
            stopped = true;
            DNSSDEmbedded.submit(() -> {
                browsers.remove(this);
                if (jmdns != null && jmdns == DNSSDEmbedded.jmdns) {
                    jmdns.removeServiceListener(type, this);
                }
                jmdns = null;
            });
        }

        private final Set<String> names = Collections.synchronizedSet(new HashSet<>());

        void found(String name) {
            if (!stopped && names.add(name)) {
                // Flags and ifIndex are always 0 and the domain is always local. here. Apple's API
                // passes the interface the service was seen on and sets DNSSD.MORE_COMING while
                // more results follow.
                listener.serviceFound(this, 0, 0, name, regType, "local.");
            }
        }

        void lost(String name) {
            if (!stopped && names.remove(name)) {
                listener.serviceLost(this, 0, 0, name, regType, "local.");
            }
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            found(event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            lost(event.getName());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
        }

    }
}
