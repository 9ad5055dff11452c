package com.rensatec.milki.model;

/**
 * One video of a video feed; only its URL is read back.
 */
public class MediaObject {
    private final String media_url;

    public MediaObject(String title, String media_url, String thumbnail, String description) {
        this.media_url = media_url;
    }

    public String getMedia_url() {
        return media_url;
    }
}
