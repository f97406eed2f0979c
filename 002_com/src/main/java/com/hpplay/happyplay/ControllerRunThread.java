/*
 * Runs the owning MirrorSession's runController method on this separate thread once start is
 * called.
 */
package com.hpplay.happyplay;

final class ControllerRunThread extends Thread {
    private MirrorSession owner;

    ControllerRunThread(MirrorSession owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        this.owner.runController();
    }
}
