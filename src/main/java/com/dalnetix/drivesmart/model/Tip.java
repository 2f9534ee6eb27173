/*
 * Mutable bean: the id is a string, and the other four fields are Android resource ids.
 */
package com.dalnetix.drivesmart.model;

/**
 * A driving tip: its id and the resources of its header, image, thumb and content.
 */
public class Tip {

    private String id;
    /**
     * Resource ids are never 0, so 0 in any of the four resource fields means that field was never
     * set.
     */
    private int titleResourceId;
    private int imageResourceId;
    private int thumbResourceId;
    /**
     * The four resource ids are independent, and each may be set or left unset on its own.
     */
    private int contentResourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTitleResourceId() {
        return titleResourceId;
    }

    public void setTitleResourceId(int titleResourceId) {
        this.titleResourceId = titleResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public int getThumbResourceId() {
        return thumbResourceId;
    }

    public void setThumbResourceId(int thumbResourceId) {
        this.thumbResourceId = thumbResourceId;
    }

    public int getContentResourceId() {
        return contentResourceId;
    }

    public void setContentResourceId(int contentResourceId) {
        this.contentResourceId = contentResourceId;
    }
}
