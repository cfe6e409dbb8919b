package com.garvivel.app.profile;

import com.garvivel.admin.sync.model.License;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ServiceEventCollector implements FlowCollector<License> {
    private SyncManager owner;

    public ServiceEventCollector(SyncManager owner) { this.owner = owner; }

    @Override
    public Object emit(Object o, Continuation continuation) {
        final License entity = (License)o;
        SyncManager.onLicenseChange(this.owner, entity);
        return Unit.INSTANCE;
    }

}
