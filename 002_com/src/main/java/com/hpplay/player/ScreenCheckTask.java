/*
 * Runs off the UI thread: it fetches the check text, downloads the address found after its first
 * "http" into imageBytes, then posts message 0.
 */
package com.hpplay.player;

final class ScreenCheckTask implements Runnable
{
	private ScreenCheckView owner;

	ScreenCheckTask(ScreenCheckView view)
	{
		this.owner = view;
	}

	@Override
	public final void run()
	{
		// Splitting drops the "http" marker, so it is added back: for text "a" + "http" + "b", the
		// download address is "http" + "b".
		String[] str = ScreenCheckView.fetchNetworkText().split("http");
		this.owner.imageBytes = ScreenCheckView.downloadBytes("http" + str[1]);
		this.owner.handler.sendEmptyMessage(0);
	}
}
