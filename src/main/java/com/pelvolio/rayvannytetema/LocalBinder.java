package com.pelvolio.rayvannytetema;

import android.os.Binder;

/**
 * Hands a service to the callers bound to it in the same process.
 */
public class LocalBinder<S> extends Binder {

    private final S service;

    LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
