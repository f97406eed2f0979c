/*
 * Runnable that asks the receiver's service to download one fixed APK update URL; exceptions are
 * printed, so run() never throws.
 */
package com.hpplay.happyplay;

final class ApkDownloader implements Runnable {
	private NetworkAndCommandReceiver receiver;

	ApkDownloader(NetworkAndCommandReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		try {
			this.receiver.service.startDownload("http://updates.example/update/player_tv.apk");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
