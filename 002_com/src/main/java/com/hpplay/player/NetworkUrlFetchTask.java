/*
 * Background job that fetches the address text, rebuilds a URL from what follows its first "http",
 * downloads that URL into the view's fetchedData and posts message 0.
 */
package com.hpplay.player;

final class NetworkUrlFetchTask implements Runnable {
	private TutorialView view;

	NetworkUrlFetchTask(final TutorialView tutorial) {
		view = tutorial;
	}

	@Override
	public final void run() {
		String address = TutorialView.fetchNetworkUrl();
		String fetchStrs[] = address.split("http");
		view.fetchedData = TutorialView.downloadBytes("http" + fetchStrs[1]);
		view.handler.sendEmptyMessage(0);
	}
}
