package com.bradetec.azzalzalah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service of this process to the clients that bind it.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
