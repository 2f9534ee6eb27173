/*
 * Plain bean filled by its setters; Persistence stores each field in a column of its badges table,
 * keyed by id.
 */
package com.dalnetix.drivesmart.model;

import java.io.Serializable;

/**
 * A badge of the server's catalogue, with the URLs of its two images.
 */
public class Badge implements Serializable {

    /**
     * A fixed id lets serialized badges be read back after compatible changes to the class;
     * changing it makes the old serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the stored catalogue; saving a badge whose id is already stored replaces that
     * row.
     */
    private int id;
    private String name;
    private String description;
    private String largeImageURL;
    private String smallImageURL;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLargeImageURL() {
        return largeImageURL;
    }

    public void setLargeImageURL(String largeImageURL) {
        this.largeImageURL = largeImageURL;
    }

    public String getSmallImageURL() {
        return smallImageURL;
    }

    public void setSmallImageURL(String smallImageURL) {
        this.smallImageURL = smallImageURL;
    }
}
