/*
 * Pairs a page URL with the string resource id of its title; titleId is 0, which is not a valid
 * resource id, until it is set.
 */
package com.dalnetix.drivesmart.model;

/**
 * The page an HTML screen loads and the title it shows.
 */
public class HTMLParams {

    private String url;
    private int titleId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }
}
