package com.mivorio.dev468896.app479696;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services on bind. It only holds a weak reference to the
 * service, so a client never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected, so clients must check it on each use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
