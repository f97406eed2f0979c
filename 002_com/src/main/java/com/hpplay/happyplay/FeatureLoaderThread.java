package com.hpplay.happyplay;

final class FeatureLoaderThread extends Thread {
    private DaemonMessageHandler owner;

    FeatureLoaderThread(DaemonMessageHandler daemonmessagehandler) {
        this.owner = daemonmessagehandler;
    }

    @Override
    public final void run() {
        // In feature mode 1 the main features stand alone and subFeature is 0. Otherwise sub
        // features are ORed into mainFeatures and subFeature keeps its own value.
        this.owner.service.config.mainFeatures = this.owner.service.loadFeature("main", "feature");
        if (this.owner.service.config.featureMode != 1) {
            this.owner.service.config.subFeature = this.owner.service.loadFeature("sub", "feature");
            this.owner.service.config.mainFeatures |= this.owner.service.config.subFeature;
        } else {
            this.owner.service.config.subFeature = 0;
        }
        // Cleared last, so case 41 can start another loader only after both fields are written.
        this.owner.service.loadingFeatures = false;
    }
}
