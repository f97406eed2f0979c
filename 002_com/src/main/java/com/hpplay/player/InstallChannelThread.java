/*
 * On its own thread, reads the InstallChannel meta-data, defaulting to "sdk". Only for "tcl" (any
 * case) does it send the create-surface broadcast, 20 times, 20 ms apart.
 */
package com.hpplay.player;

final class InstallChannelThread  extends Thread{
    private Launcher launcher;
    InstallChannelThread(Launcher aLauncher) {
        this.launcher = aLauncher;
    }

    @Override
    public final void run() {
        String channel =launcher.getMetaDataOrDefault("InstallChannel", "sdk");
        if (channel.equalsIgnoreCase("tcl")) {
            for (int i = 0; i < 20; i++) {
                this.launcher.sendCreateSurfaceBroadcast();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
