package com.garvivel.app.cache;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class BooleanCollector implements FlowCollector<Boolean> {
    private ApplicationMonitor listener;

    public BooleanCollector(ApplicationMonitor listener) { this.listener = listener; }

    @Override
    public Object emit(Object o, Continuation continuation) {
        // The value is unboxed before the call, so an emission must not be null; it goes to
        // setMonitoringPaused as given.
        final boolean newStatus = ((Boolean)o).booleanValue();
        ApplicationMonitor.setMonitoringPaused(this.listener, newStatus);
        return Unit.INSTANCE;
    }

}
