/*
 * Binder that holds a Service so that clients bound in the same process can get it back.
 */
package com.zalrolor.gba.emulator.utils;

import android.app.Service;
import android.os.Binder;

public class LocalBinder extends Binder {
    private final Service mService;

    public LocalBinder(Service service) {
        this.mService = service;
    }

    public Service getService() {
        return this.mService;
    }
}
