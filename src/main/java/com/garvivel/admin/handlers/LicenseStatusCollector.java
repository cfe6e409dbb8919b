package com.garvivel.admin.handlers;

import com.garvivel.core.api.NotificationType;
import com.garvivel.admin.sync.model.License;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class LicenseStatusCollector implements FlowCollector<License> {

    private AdminMessageHandler updater;

    public LicenseStatusCollector(AdminMessageHandler updater) {
        this.updater = updater;
    }

    /**
     * Every emitted license becomes a LICENSE_STATUS notification wrapped in a LicenseNotifier.
     * Repeated values are not filtered.
     */
    @Override
    public Object emit(License value, Continuation<? super Unit> continuation) {

        this.updater.sendNotification(NotificationType.LICENSE_STATUS, new LicenseNotifier(value));

        return Unit.INSTANCE;
    }
}
