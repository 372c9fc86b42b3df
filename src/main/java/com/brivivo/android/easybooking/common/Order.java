/*
 * Holds one ride booking on the client: who rides (name and phone), where they start, where they
 * end, and the IDs tied to the booking. The pickup and dropoff sides have the same shape: a map
 * coordinate plus address parts kept as separate strings, and each side is filled on its own.
 * Setters store whatever they are given with no checks, so a string field that starts empty can
 * still end up null. No method reads another field or depends on the order of calls.
 */
package com.brivivo.android.easybooking.common;

import com.google.android.gms.maps.model.LatLng;

public class Order
{
    private String mName = "";
    private String mPhone = "";

    /**
     * Stays null until setPickupLocation is called, unlike the address strings below, which start
     * empty; check for null before reading coordinates.
     */
    private LatLng mPickupLocation = null;
    private String mPickupAddress = "";
    private String mPickupCity = "";
    private String mPickupState = "";
    private String mPickupZipcode = "";
    private String mPickupCountry = "";

    /**
     * Follows the same rule as the pickup coordinate: it is null until it is set.
     */
    private LatLng mDropoffLocation = null;
    private String mDropoffAddress = "";
    private String mDropoffCity = "";
    private String mDropoffState = "";
    private String mDropoffZipcode = "";
    private String mDropoffCountry = "";

    /**
     * All three IDs start at 0 and change only through their setters, so a caller reading 0 cannot
     * tell an unset ID from one explicitly set to 0.
     */
    private long mOrderID = 0;
    private long mReservationID = 0;
    private long mDriverID = 0;

    public LatLng getPickupLocation() {
        return mPickupLocation;
    }

    /**
     * Stores the reference as given; passing null returns the pickup point to its initial unset
     * state.
     */
    public void setPickupLocation( LatLng location) {
        mPickupLocation = location;
    }

    public String getPickupAddress() {
        return mPickupAddress;
    }

    public void setPickupAddress( String address) {
        mPickupAddress = address;
    }

    public String getPickupCity() {
        return mPickupCity;
    }

    public void setPickupCity( String city ) {
        mPickupCity = city;
    }

    public String getPickupState() {
        return mPickupState;
    }

    public void setPickupState( String state ) {
        mPickupState = state;
    }

    public String getPickupZipcode() {
        return mPickupZipcode;
    }

    public void setPickupZipcode( String zipcode ) {
        mPickupZipcode = zipcode;
    }

    public String getPickupCountry() {
        return mPickupCountry;
    }

    public void setPickupCountry( String country ) {
        mPickupCountry = country;
    }

    public LatLng getDropoffLocation() {
        return mDropoffLocation;
    }

    /**
     * Stores the reference as given; null is accepted and clears the dropoff point.
     */
    public void setDropoffLocation( LatLng location ) {
        mDropoffLocation = location;
    }

    public String getDropoffAddress() {
        return mDropoffAddress;
    }

    public void setDropoffAddress( String address) {
        mDropoffAddress = address;
    }

    public String getDropoffCity() {
        return mDropoffCity;
    }

    public void setDropoffCity( String city ) {
        mDropoffCity = city;
    }

    public String getDropoffState() {
        return mDropoffState;
    }

    public void setDropoffState( String state ) {
        mDropoffState = state;
    }

    public String getDropoffZipcode() {
        return mDropoffZipcode;
    }

    public void setDropoffZipcode( String zipcode ) {
        mDropoffZipcode = zipcode;
    }

    public String getDropoffCountry() {
        return mDropoffCountry;
    }

    public void setDropoffCountry( String country ) {
        mDropoffCountry = country;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public long getOrderID() {
        return mOrderID;
    }

    public void setOrderID(long orderID) {
        this.mOrderID = orderID;
    }

    public long getReservationID() {
        return mReservationID;
    }

    public void setReservationID(long reservationID) {
        this.mReservationID = reservationID;
    }

    public long getDriverID() {
        return mDriverID;
    }

    public void setDriverID(long driverID) {
        this.mDriverID = driverID;
    }
}
