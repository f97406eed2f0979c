/*
 * Plain mutable holder for one item's UPnP class and URL. Both start as "" rather than null, so
 * DlnaUtils can read them without a null check unless a setter stores null.
 */
package com.hpplay.dlna;

/**
 * One media item as a controller describes it in DIDL-Lite: its UPnP class
 * (object.item.videoItem, audioItem, imageItem, ...) and its URL.
 */
public class DlnaMediaModel {
    private String objectClass = "";
    private String url = "";

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
