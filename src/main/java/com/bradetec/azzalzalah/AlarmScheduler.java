package com.bradetec.azzalzalah;

/**
 * Stand-in for the push messaging service's alarm scheduler: push messaging is not rebuilt here,
 * so the singleton exists and schedules nothing.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    public static final class Holder {
        public static final AlarmScheduler INSTANCE = new AlarmScheduler();
    }
}
