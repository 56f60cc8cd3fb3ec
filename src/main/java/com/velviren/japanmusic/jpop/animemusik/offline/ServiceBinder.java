/*
 * Generic binder whose only state is a weak reference to the service that created it.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. It keeps only a weak reference, so a
 * bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Callers must handle get() returning null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
