package com.mivorio.dev410805.app377024;

import android.app.Service;
import android.os.Binder;

/**
 * A binder for a service in the same process. The client casts getService() to the service class.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
