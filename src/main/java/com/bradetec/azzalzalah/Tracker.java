package com.bradetec.azzalzalah;

/**
 * Stand-in for the analytics tracker: analytics is a service that is not rebuilt here, so the
 * singleton exists and records nothing.
 */
public final class Tracker {

    private Tracker() {
    }

    public static final class Holder {
        public static final Tracker INSTANCE = new Tracker();
    }
}
