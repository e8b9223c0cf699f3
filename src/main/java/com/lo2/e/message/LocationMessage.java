/*
 * Mutable holder for a shared location: title, coordinates, address, venue, notes and url, each
 * filled in through a setter after construction from the base message.
 */
package com.lo2.e.message;

import com.lo2.message.Message2;

public class LocationMessage extends Message2 {

    private String title;
    /**
     * Latitude and longitude default to 0.0 until set, so an unset location reads as 0,0 rather
     * than as missing.
     */
    private double latitude;
    private double longitude;
    private String address;
    private String venue;
    private String notes;
    private String url;

    /**
     * Takes only the base message; every location field starts null or 0.0 and must be set
     * separately.
     */
    public LocationMessage(Message2 baseMessage) {
        super(baseMessage);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVenue() { return venue; }

    public void setVenue(String venue) { this.venue = venue; }

    public void setNotes(String notes) { this.notes = notes; }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
