/*
 * Wraps the object a bound service hands its clients in a weak reference; a client gets null from
 * serviceRef.get() once the service is collected, so it checks before use.
 */
package net.mivorio.dev594165.app805135;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself, weakly, so a
 * client reads it with {@code serviceRef.get()} and the binder never keeps a destroyed service
 * alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
