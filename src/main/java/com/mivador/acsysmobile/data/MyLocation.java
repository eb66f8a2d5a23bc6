/*
 * updateMyLocation copies a platform Location's latitude, longitude and accuracy into an existing
 * object, creating one only when needed.
 */
package com.mivador.acsysmobile.data;

import android.location.Location;

/**
 * The phone's last known position.
 */
public class MyLocation {

    public double mLat;
    public double mLon;
    public float mAcc;

    /**
     * A null location leaves the old value, possibly null, unchanged; callers keep the returned
     * object.
     */
    public static MyLocation updateMyLocation(MyLocation myLocation, Location location) {
        if (location == null) {
            return myLocation;
        }
        if (myLocation == null) {
            myLocation = new MyLocation();
        }
        myLocation.mLat = location.getLatitude();
        myLocation.mLon = location.getLongitude();
        myLocation.mAcc = location.getAccuracy();
        return myLocation;
    }
}
