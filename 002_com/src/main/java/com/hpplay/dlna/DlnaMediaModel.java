package com.hpplay.dlna;

/**
 * One media item as a controller describes it in DIDL-Lite: its title, its UPnP class
 * (object.item.videoItem, audioItem, imageItem, ...) and its URL.
 */
public class DlnaMediaModel {
    private String title = "";
    private String objectClass = "";
    private String url = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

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
