/*
 * Passes a bound service to clients in the same process; the binder holds nothing but the weak
 * reference, so every use must check get() for null.
 */
package com.pelvario.laguindia.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; clients call serviceRef.get().
 *
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The bound service; get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
