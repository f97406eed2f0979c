/*
 * Models a UPnP device tree and publishes it over HTTP. A device gets services through addService
 * and child devices in embeddedDevices, then start walks the tree: each device registers one route
 * per service on a single shared AsyncHttpServer, and only the root starts that server and creates
 * the advertiser and subscription manager. The description route is answered by
 * DescriptionRequestHandler through buildRootXml and the recursive buildDeviceXml, and
 * addSearchResponses builds search replies by the same recursion. stop expects start to have run
 * on the root.
 */
package upnp;

import android.util.SparseArray;

import app.httpserver.AsyncHttpServer;
import app.httpserver.EventServer;
import app.httpserver.Handler2;
import app.httpserver.HttpMessage;
import app.httpserver.HttpRequestHandler;
import app.httpserver.SsdpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.Attributes;

public final class UpnpDevice {

	// public properties
	public List embeddedDevices;
	/**
	 * Raw lists: services holds ServiceEntry and embeddedDevices holds UpnpDevice, as the casts in
	 * the iteration code assume, so any other element type fails with ClassCastException.
	 */
	public List services;
	public String udn;
	public String deviceType;
	public String serialNumber;
	public String modelNumber;
	public String modelDescription;
	public String modelUrl;
	public String modelName;
	public String manufacturer;
	public String manufacturerUrl;
	/**
	 * Null marks the root; start sets it on each embedded device, so before start every device
	 * behaves as a root.
	 */
	public UpnpDevice parentDevice;

	@Override
	public final int hashCode() {
		// The hash comes from udn alone, which the constructor has already put into the uuid:
		// form.
		return this.udn.hashCode();
	}

	public UpnpDevice(String udn, String name, String deviceType) {
		super();
		this.initialized = true;
		this.deviceType = deviceType;
		this.udn = udn;
		this.friendlyName = name;
		this.services = new ArrayList();
		this.embeddedDevices = new ArrayList();
		this.parentDevice = null;
		this.ssdpServer = null;
		this.httpServer = null;
		this.port = 0;
		this.eventServer = null;
		// Normalizes the identifier: "1234" becomes "uuid:1234", while "uuid:1234" stays as it is;
		// a null udn throws NullPointerException here.
		if (!this.udn.startsWith("uuid:")) {
			this.udn = "uuid:" + this.udn;
		}
	}

	public static String httpDate() {
		// Locale.US keeps weekday and month abbreviations in English whatever the device locale,
		// and the GMT zone matches the literal GMT suffix; each call builds its own formatter, so
		// no SimpleDateFormat instance is shared between threads.
		final SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(new Date());
	}

	/**
	 * Appends the 200 OK replies for search target st to rep. Example for ssdp:all: a device with
	 * two services and one embedded device holding one service gives 3+2 replies from itself and
	 * 3+1 from the child, nine in all, and the child also answers as upnp:rootdevice.
	 */
	private void addSearchResponses(String st, List rep) {
		Iterator it;
		if (st.equals("ssdp:all")) {
			HttpMessage h = new HttpMessage();
			h.statusCode = 200;
			h.reasonPhrase = "OK";
			h.addHeader("USN", String.format("%s::%s", this.udn, "upnp:rootdevice"));
			h.addHeader("ST", "upnp:rootdevice");
			rep.add(h);

			h = new HttpMessage();
			h.statusCode = 200;
			h.reasonPhrase = "OK";
			h.addHeader("USN", String.format("%s::%s", this.udn, this.deviceType));
			h.addHeader("ST", this.deviceType);
			rep.add(h);

			h = new HttpMessage();
			h.statusCode = 200;
			h.reasonPhrase = "OK";
			h.addHeader("USN", this.udn);
			h.addHeader("ST", this.udn);
			rep.add(h);
			it = this.services.iterator();

			while (it.hasNext()) {
				ServiceEntry service = (ServiceEntry) it.next();
				h = new HttpMessage();
				h.statusCode = 200;
				h.reasonPhrase = "OK";
				h.addHeader("USN", String.format("%s::%s", this.udn, service.serviceType));
				h.addHeader("ST", service.serviceType);
				rep.add(h);
			}

			it = this.embeddedDevices.iterator();

			while (it.hasNext()) {
				UpnpDevice current = (UpnpDevice) it.next();
				current.addSearchResponses(st, rep);
			}

			return;
		} else if (st.equals("upnp:rootdevice")) {
			HttpMessage h = new HttpMessage();
			h.statusCode = 200;
			h.reasonPhrase = "OK";
			h.addHeader("USN", String.format("%s::%s", this.udn, st));
			h.addHeader("ST", st);
			rep.add(h);
			return;
		} else if (!st.equals(this.deviceType) && !st.equals(this.udn)) {
			it = this.services.iterator();

			while (it.hasNext()) {
				ServiceEntry service = (ServiceEntry) it.next();
				if (st.equals(service.serviceType)) {
					HttpMessage h = new HttpMessage();
					h.statusCode = 200;
					h.reasonPhrase = "OK";
					h.addHeader("USN", String.format("%s::%s", this.udn, service.serviceType));
					h.addHeader("ST", st);
					rep.add(h);
				}
			}

			it = this.embeddedDevices.iterator();

			while (it.hasNext()) {
				UpnpDevice current = (UpnpDevice) it.next();
				current.addSearchResponses(st, rep);
			}

			return;
		} else {
			HttpMessage h = new HttpMessage();
			h.statusCode = 200;
			h.reasonPhrase = "OK";
			h.addHeader("USN", String.format("%s::%s", this.udn, this.deviceType));
			h.addHeader("ST", st);
			rep.add(h);
			return;
		}
	}

	private String buildDeviceXml() {
		final StringBuilder b = new StringBuilder();
		b.append("<device>\n");

		b.append("<dlna:X_DLNACAP xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\"></dlna:X_DLNACAP>\n");
		b.append("<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">DMR-1.00</dlna:X_DLNADOC>\n");
		b.append("<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">M-DMR-1.00</dlna:X_DLNADOC>\n");

		// Each key is an XML namespace mapped to an Attributes set, and every entry becomes one
		// element named by the key in that namespace, e.g. namespace ns with entry foo=bar gives
		// <foo xmlns="ns">bar</foo>.
		final Enumeration keys = this.extraElements.keys();
		while (keys.hasMoreElements()) {
			final String ns = (String) keys.nextElement();
			final Attributes tree = (Attributes) this.extraElements.get(ns);
			for (final Map.Entry<Object, Object> entry : tree.entrySet()) {
				final String elem = String.format("<%s xmlns=\"%s\">%s</%s>",
									entry.getKey().toString(),
									ns,
									entry.getValue().toString(),
									entry.getKey().toString());
				b.append(elem);
			}
		}

		// StringBuilder writes an unset field as the text null, so each String property below
		// should be assigned before the description is served.
		b.append("<deviceType>");
		b.append(this.deviceType);
		b.append("</deviceType>\n");

		b.append("<friendlyName>");
		b.append(this.friendlyName);
		b.append("</friendlyName>\n");

		b.append("<manufacturer>");
		b.append(this.manufacturer);
		b.append("</manufacturer>\n");

		b.append("<manufacturerURL>");
		b.append(this.manufacturerUrl);
		b.append("</manufacturerURL>\n");

		b.append("<modelDescription>");
		b.append(this.modelDescription);
		b.append("</modelDescription>\n");

		b.append("<modelName>");
		b.append(this.modelName);
		b.append("</modelName>\n");

		b.append("<modelNumber>");
		b.append(this.modelNumber);
		b.append("</modelNumber>\n");

		b.append("<modelURL>");
		b.append(this.modelUrl);
		b.append("</modelURL>\n");

		b.append("<serialNumber>");
		b.append(this.serialNumber);
		b.append("</serialNumber>\n");

		b.append("<UDN>");
		b.append(this.udn);
		b.append("</UDN>\n");

		b.append("<serviceList>\n");

		final Iterator <ServiceEntry> it = this.services.iterator();
		while (it.hasNext()) {
			final ServiceEntry se = it.next();
			b.append("<service>\n");
			b.append("<serviceType>");
			b.append(se.serviceType);
			b.append("</serviceType>\n");
			b.append("<serviceId>");
			b.append(se.serviceId);
			b.append("</serviceId>\n");
			b.append("<SCPDURL>/");
			b.append(this.udn);
			b.append("/");
			b.append(se.serviceId);
			b.append("/scpd.xml</SCPDURL>\n");
			b.append("<controlURL>/");
			b.append(this.udn);
			b.append("/");
			b.append(se.serviceId);
			b.append("/control</controlURL>\n");
			b.append("<eventSubURL>/");
			b.append(this.udn);
			b.append("/");
			b.append(se.serviceId);
			b.append("/event</eventSubURL>\n");
			b.append("</service>\n");
		}
		b.append("</serviceList>\n");

		// deviceList appears only when children exist, whereas serviceList above is always
		// written, possibly empty; each child renders recursively inside it.
		if (this.embeddedDevices.size() > 0) {
			b.append("<deviceList>\n");
			final Iterator  it2 = this.embeddedDevices.iterator();
			while (it2.hasNext()) {
				final UpnpDevice dev = (UpnpDevice) it2.next();
				b.append(dev.buildDeviceXml());
			}
			b.append("</deviceList>\n");
		}

		b.append("</device>\n");
		return b.toString();
	}

	protected final String buildRootXml(String hostAddr) {
		final StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		b.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">\n");
		b.append("<specVersion>\n");
		b.append("<major>1</major>\n");
		b.append("<minor>0</minor>\n");
		b.append("</specVersion>\n");
		b.append(this.buildDeviceXml());
		b.append("<URLBase>");

		// httpServer is set only by start, so this requires start to have run; embedded devices
		// share the root's server, so one port serves the whole tree.
		final String url = String.format("http://%s:%d/", hostAddr, this.self.httpServer.getPort());
		b.append(url);

		b.append("</URLBase>\n");
		b.append("</root>\n");
		return b.toString();
	}

	public final void stop() {
		// ssdpAdvertiser and subscriptionManager exist only after start on a root device, so stop
		// on an embedded device or before start throws NullPointerException; only the three
		// servers are null-checked.
		this.ssdpAdvertiser.stop();
		this.subscriptionManager.stop();
		if (this.ssdpServer != null) {
			this.ssdpServer.stop();
		}

		if (this.httpServer != null) {
			this.httpServer.stop();
		}

		if (this.eventServer != null) {
			this.eventServer.stop();
		}

	}

	/**
	 * Routes are registered before the server starts. Embedded devices register their routes on
	 * this device's server; only the root device starts the server and the advertiser.
	 */
	public final void start(int ssdpPort, int httpPort) {
		// Only the first device to run start creates a server: embedded devices receive their
		// parent's before their own start, so /ddd.xml is registered once, by the root.
		if (this.httpServer == null) {
			final AsyncHttpServer httpServer = new AsyncHttpServer();
			this.httpServer = httpServer;
			this.httpServer.register("/ddd.xml", this.ssdpCallback);
		}

		Iterator <ServiceEntry> it = this.services.iterator();
		while (it.hasNext()) {
			ServiceEntry e = (ServiceEntry) it.next();
			this.httpServer.register("/" + this.udn + "/" + e.serviceId + "/*", e.handler);
		}

		final Iterator <UpnpDevice> it2 = this.embeddedDevices.iterator();
		while (it2.hasNext()) {
			final UpnpDevice dev = (UpnpDevice) it2.next();
			// Setting parentDevice and httpServer before the recursive call makes the child skip
			// server creation and the root-only block below.
			dev.parentDevice = this;
			dev.httpServer = this.httpServer;
			dev.start(ssdpPort, httpPort);
		}

		if (this.parentDevice == null) {
			// The root stores ssdpPort and starts listening only after every route in the tree is
			// registered.
			this.port = ssdpPort;
			this.httpServer.start(httpPort);
			this.ssdpAdvertiser = new SsdpAdvertiser(this);

			this.subscriptionManager = new SubscriptionManager(this.eventListener);
		}
	}

	public final void addService(ServiceEntry e) {
		// The constructor sets initialized to true, so this always adds, and it points the entry
		// back at this device.
		if (this.initialized) {
			this.services.add(e);
			e.device = this;
		}
	}

	public final ServiceEntry findService(final String id) {
		// Linear scan of this device's own services, not its children's; returns the first entry
		// with an equal serviceId or null if none matches.
		final Iterator <ServiceEntry> it = this.services.iterator();
		while (it.hasNext()) {
			final ServiceEntry e = (ServiceEntry) it.next();
			if (e.serviceId.equals(id)) {
				return e;
			}
		}
		return null;
	}

	// non-public properties
	protected SsdpServer ssdpServer;
	protected AsyncHttpServer httpServer;
	protected HttpRequest2 description = null;
	protected int port;
	protected EventServer eventServer;
	private boolean initialized = false;
	SsdpAdvertiser ssdpAdvertiser;
	private SubscriptionManager subscriptionManager;
	protected SparseArray sessions = new SparseArray();
	private Hashtable extraElements = new Hashtable();
	private DeviceEventListener eventListener;
	HttpRequestHandler requestHandler;
	private Handler2 ssdpCallback;
	private String friendlyName;
	UpnpDevice self = this;

	{
		// Runs before the constructor body, so these handlers and the SessionRegistry receive this
		// while udn, services and the other constructor-set fields are still null.
		this.eventListener = new DeviceEventListener(this);
		this.requestHandler = new ServiceRequestHandler(this);
		this.ssdpCallback = new DescriptionRequestHandler(this);
		new SessionRegistry(this);
	}

}
