/*
 * Immutable value: the constructor sets every field once, and the fields are only read afterwards.
 */
package com.dalnetix.drivesmart.model;

/**
 * An app or a web link offered in the side menu, as the server's GetApplicationsList gives it.
 * The type's ordinal is cached in LinksPreferences, so the constants keep their order.
 */
public class AxaLink {

    /**
     * Adding a constant anywhere but the end would shift the ordinals already cached and change
     * the type that is read back.
     */
    public enum AxaLinkTypes {
        LinkTypeApp,
        LinkTypeLink
    }

    private String imageURL;
    private String name;
    private String bundleId;
    private AxaLinkTypes type;
    /**
     * Passed through unchanged; this class gives it no meaning.
     */
    private String iosId2;

    public AxaLink(String imageURL, String name, String bundleId, AxaLinkTypes type, String iosId2) {
        this.imageURL = imageURL;
        this.name = name;
        this.bundleId = bundleId;
        this.type = type;
        this.iosId2 = iosId2;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    public String getBundleId() {
        return bundleId;
    }

    public AxaLinkTypes getType() {
        return type;
    }

    public String getIosId2() {
        return iosId2;
    }
}
