package com.brivivo.android.easybooking.data;

/**
 * One route between two points: its distance in metres and its duration in seconds.
 */
public class Route {

    private long mDistance = 0;
    private long mDuration = 0;

    public Route(long distance, long duration) {
        this.mDistance = distance;
        this.mDuration = duration;
    }

    public long getDistance() {
        return mDistance;
    }

    public long getDuration() {
        return mDuration;
    }
}
