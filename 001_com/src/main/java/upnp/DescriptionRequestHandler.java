/*
 * Serves the device description: a GET request gets an XML content type, a server string carrying
 * the Android release, date headers and a body built by the owning device for the request's
 * address, while any other method leaves the response untouched.
 */
package upnp;

import android.os.Build.VERSION;

import app.httpserver.Handler2;
import app.httpserver.HttpMessage;

final class DescriptionRequestHandler implements Handler2 {
	// public methods
	@Override
	public final void handle(HttpMessage request, HttpMessage response) {
		if (request.method.equalsIgnoreCase("get")) {
			response.addHeader("Content-Type", "text/xml");
			response.addHeader("SERVER", String.format("Android/%s UPnP/1.0", VERSION.RELEASE));
			response.addHeader("DATE", UpnpDevice.httpDate());
			response.addHeader("LAST-MODIFIED", UpnpDevice.httpDate());
			response.setBody(this.device.buildRootXml(request.address.getHostAddress()));
		}
	}

	DescriptionRequestHandler(UpnpDevice device) {
		this.device = device;
	}

	// private properties
	private UpnpDevice device;

}
