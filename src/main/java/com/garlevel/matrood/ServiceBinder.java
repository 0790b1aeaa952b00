package com.garlevel.matrood;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: its clients read the service itself from it.
 * The reference is weak so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Null once the service is collected; clients must check get() before using it.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
