package com.garvivel.app.cache;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StringCollector implements FlowCollector<String> {
    private ApplicationMonitor listener;

    public StringCollector(ApplicationMonitor listener) { this.listener = listener; }

    @Override
    public Object emit(Object o, Continuation continuation) {
        // Each emitted username is passed to switchUser as is; repeated values are not filtered
        // out here.
        final String username = (String) o;
        ApplicationMonitor.switchUser(this.listener, username);
        return Unit.INSTANCE;
    }

}
