/*
 * Binder returned from onBind that hands bound clients the service through its
 * IWorkloadEventService interface.
 */
package com.nornetec.booga.services;

import android.os.Binder;

public class WorkloadEventServiceBinder extends Binder {
    private final IWorkloadEventService service;

    public WorkloadEventServiceBinder(IWorkloadEventService service) {
        this.service = service;
    }

    public IWorkloadEventService getService() {
        return service;
    }
}
