/*
 * Wraps a service in a Binder that references it weakly; a client reads serviceReference.get(),
 * which gives null once the service has been collected.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service of this app; it holds the service weakly so
 * a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
