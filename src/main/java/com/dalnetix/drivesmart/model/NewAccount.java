/*
 * Mutable holder filled one field at a time. Nothing here requires the password or the social pair
 * to be set, so every field can be null and newsletter defaults to false.
 */
package com.dalnetix.drivesmart.model;

/**
 * The data of a sign-up: e-mail and password, or the social network and its token.
 */
public class NewAccount {

    private String userName;
    private String password;
    private boolean newsletter;
    private String language;
    private String socialId;
    private String socialToken;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialToken() {
        return socialToken;
    }

    public void setSocialToken(String socialToken) {
        this.socialToken = socialToken;
    }
}
