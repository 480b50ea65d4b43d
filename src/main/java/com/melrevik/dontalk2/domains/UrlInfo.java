/*
 * Holds link-preview data for a URL (image, title, subtitle, domain, full URL and an availability
 * flag), built either from explicit values or from a key/value map. The map constructor copies
 * only the keys that are present, so absent fields stay null and the flag stays false, and a null
 * map gives an all-default instance. Getters for the four text fields turn null into an empty
 * string, while getFullUrl returns the stored value unchanged, null included.
 */
package com.melrevik.dontalk2.domains;

import java.io.Serializable;
import java.util.Map;

public class UrlInfo implements Serializable {
    private static final long serialVersionUID = 3163296266442965178L;

    String imageUrl;
    String title;
    String subTitle;
    String domain;
    String fullUrl;

    boolean isAvailableUrl;

    public UrlInfo(String imageUrl, String title, String subTitle, String domain, String fullUrl, boolean isAvailableUrl) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.domain = domain;
        this.fullUrl = fullUrl;
        this.isAvailableUrl = isAvailableUrl;
    }

    /**
     * Each value is taken through toString, and the flag is parsed with Boolean.valueOf, so only
     * text equal to "true" ignoring case gives true: "TRUE" gives true, "1" gives false.
     */
    public UrlInfo(Map<String, Object> map) {
        if (map == null) {
            return;
        }

        if (map.containsKey("imageUrl")) {
            this.imageUrl = map.get("imageUrl").toString();
        }

        if (map.containsKey("title")) {
            this.title = map.get("title").toString();
        }

        if (map.containsKey("subTitle")) {
            this.subTitle = map.get("subTitle").toString();
        }

        if (map.containsKey("domain")) {
            this.domain = map.get("domain").toString();
        }

        if (map.containsKey("isAvailableUrl")) {
            this.isAvailableUrl = Boolean.valueOf(map.get("isAvailableUrl").toString());
        }

        if (map.containsKey("fullUrl")) {
            this.fullUrl = map.get("fullUrl").toString();
        }
    }

    public String getImageUrl() {
        if (imageUrl == null) {
            return "";
        }
        return imageUrl;
    }

    public String getTitle() {
        if (title == null) {
            return "";
        }
        return title;
    }


    public String getSubTitle() {
        if (subTitle == null) {
            return "";
        }
        return subTitle;
    }

    public String getDomain() {
        if (domain == null) {
            return "";
        }
        return domain;
    }

    public boolean isAvailableUrl() {
        return isAvailableUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }
}
