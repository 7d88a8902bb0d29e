/*
 * Lets a client reach the service object it bound to through serviceRef, without the binder itself
 * keeping that service alive.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a bound service hands to its clients: it holds the service itself, weakly.
 *
 * @param <T> The service's class.
 */
public class ServiceBinder<T> extends Binder {
    /** The service; get() yields null once it is gone. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
