package com.evrelin.main.service;

import android.os.Binder;

/**
 * The binder PTTService hands to the screens that bind it: it gives them the service itself.
 */
public class ServiceBinder extends Binder {
    private final PTTService service;

    public ServiceBinder(PTTService service) {
        this.service = service;
    }

    public PTTService getService() {
        return service;
    }
}
