/*
 * Binder that holds the service only weakly, so a client keeping the binder does not keep the
 * service alive; reference.get() can return null once the service is collected.
 */
package com.mivorio.dev889531.app1024753;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the local service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
