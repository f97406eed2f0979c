/*
 * Adapts the slideshow callback to mainServer. Each picture request is logged, then forwarded
 * together with the server's first pending socket. When that list is empty the request is dropped
 * with a warning, so the slideshow gets no picture for that index.
 */
package com.hpplay.happyplay;

/*
 * OnSlideShowEventListener的实现: the host's slideshow (iSlideShow.playByFeatures) asks for the
 * pictures, which are requested from the sender on the slideshow reverse socket.
 */
final class SlideShowEventHandler implements OnSlideShowEventListener
{
	private mainServer server;

	SlideShowEventHandler(mainServer server)
	{
		this.server = server;
	}

	@Override
	public final void sendRequestSlidePic(String sessionId, int assetIndex) {
		Logger.debug("Server", "sendRequestSlidePic " + assetIndex + ",Session Id:" + sessionId);
		// An empty list is checked first because get(0) would otherwise throw on this callback
		// thread.
		if (server.pendingSockets.size() == 0) {
			Logger.warn("Server", "Null SlideShow Socket!");
			return;
		}
		// The slideshow reverse socket is the first one, as SlideShowTask uses it.
		server.sendSlideShowRequest(server.pendingSockets.get(0), sessionId, assetIndex);
	}
}
