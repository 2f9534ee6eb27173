/*
 * Mutable bean of the profile fields. Persistence saves it as JSON through UtilsJSON in
 * preferences and returns a new, empty profile when nothing is stored, so any field can be null,
 * false or zero.
 */
package com.dalnetix.drivesmart.model;

/**
 * The logged user's account data as the server keeps it, with the user's experience points.
 * The language is a two-letter code; the vehicle combustion is an index into R.array.combustion_types.
 */
public class UserProfile {

    private String userId;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    /**
     * The address parts are separate strings, so a number or postcode keeps its leading zeros or
     * letters.
     */
    private String addressStreet;
    private String addressNumber;
    private String addressPostcode;
    private String addressCity;
    /**
     * A two-letter code such as "en"; the app locale that Persistence keeps is a separate value
     * that may also carry a region, as "en_hk".
     */
    private String language;
    /**
     * The only field that resetAllUserData carries over to the empty profile that replaces this
     * one.
     */
    private String country;
    private boolean newsLetterUpdates;
    /**
     * Brand and version are free text; only the combustion type is coded.
     */
    private String vehicleBrand;
    private String vehicleVersion;
    /**
     * Defaults to 0, the first entry of R.array.combustion_types, so an unset profile reads as
     * that combustion type.
     */
    private int vehicleCombustion;
    /**
     * Null on a new or empty profile; callers must check it before reading points or level.
     */
    private UserPoints userPoints;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public String getAddressPostcode() {
        return addressPostcode;
    }

    public void setAddressPostcode(String addressPostcode) {
        this.addressPostcode = addressPostcode;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the newsletter opt-in, which is false on a profile where it was never set.
     */
    public boolean getNewsLetterUpdates() {
        return newsLetterUpdates;
    }

    public void setNewsLetterUpdates(boolean newsLetterUpdates) {
        this.newsLetterUpdates = newsLetterUpdates;
    }

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public void setVehicleBrand(String vehicleBrand) {
        this.vehicleBrand = vehicleBrand;
    }

    public String getVehicleVersion() {
        return vehicleVersion;
    }

    public void setVehicleVersion(String vehicleVersion) {
        this.vehicleVersion = vehicleVersion;
    }

    public int getVehicleCombustion() {
        return vehicleCombustion;
    }

    public void setVehicleCombustion(int vehicleCombustion) {
        this.vehicleCombustion = vehicleCombustion;
    }

    public UserPoints getUserPoints() {
        return userPoints;
    }

    public void setUserPoints(UserPoints userPoints) {
        this.userPoints = userPoints;
    }
}
