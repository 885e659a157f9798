/*
 * Lets a bound local client reach the service object itself through the binder. The type parameter
 * spares the client a cast.
 */
package com.quavanor.dangdutkoplo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service weakly, so a client that outlives the
 * service finds null in serviceRef instead of keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
