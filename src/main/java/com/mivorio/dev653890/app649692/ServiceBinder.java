/*
 * Gives local clients their service through a weak reference; get() returns null once the service
 * is collected.
 */
package com.mivorio.dev653890.app649692;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
