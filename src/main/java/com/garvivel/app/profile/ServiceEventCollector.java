/*
 * Forwards each License emitted by a flow to the owning SyncManager through onLicenseChange, then
 * returns Unit directly, so emit completes without suspending and entities arrive in emission
 * order.
 */
package com.garvivel.app.profile;

import com.garvivel.admin.sync.model.License;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ServiceEventCollector implements FlowCollector<License> {
    private SyncManager owner;

    public ServiceEventCollector(SyncManager owner) { this.owner = owner; }

    @Override
    public Object emit(License entity, Continuation<? super Unit> continuation) {
        this.owner.onLicenseChange(entity);
        return Unit.INSTANCE;
    }

}
