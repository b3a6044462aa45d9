/*
 * Mutable holder filled through setters. Identity rests on the address alone, so two places with
 * equal text but different coordinates count as one in sets and maps.
 */
package com.bratator.utils.PlaceGoogle;

/**
 * One place returned by the geocoding answer: its formatted address, as shown in the list and
 * stored as the weather place, and its location.
 */
public class StructPlaceGoogle {
    private String placeShow = "";
    /**
     * The coordinates are boxed Doubles, so the setters accept null and code unboxing them must
     * expect it.
     */
    private Double latitude = 0d;
    private Double longitude = 0d;

    public String getPlaceShow() {
        return placeShow;
    }
    public void setPlaceShow(String placeShow) {
        // null becomes "", so equals and hashCode never meet a null address.
        this.placeShow = placeShow != null ? placeShow : "";
    }
    public Double getLatitude() {
        return latitude;
    }
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }
    public Double getLongitude() {
        return longitude;
    }
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    // Two places are the same when they show the same address.
    @Override
    public boolean equals(Object obj) {
        return obj instanceof StructPlaceGoogle && placeShow.equals(((StructPlaceGoogle) obj).placeShow);
    }

    @Override
    public int hashCode() {
        return placeShow.hashCode();
    }
}
