package com.zenvorio.picvoice.utils;

import java.io.Serializable;

/**
 * One GIF search result: the full GIF and its small preview. Serializable so it can be
 * returned in an Intent extra.
 */
public class ImageGIF implements Serializable {
    private String url;
    private String tinyUrl;

    public ImageGIF(String url, String tinyUrl) {
        this.url = url;
        this.tinyUrl = tinyUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTinyUrl() {
        return tinyUrl;
    }
}
