package com.garvivel.app.cache;

import com.garvivel.base.profile.ProfileSession;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class EventCollector implements FlowCollector<ProfileSession> {
    private ApplicationMonitor listener;

    public EventCollector(ApplicationMonitor listener) { this.listener = listener; }

    @Override
    public Object emit(Object o, Continuation continuation) {
        // Every emitted ProfileSession is forwarded unchanged to ApplicationMonitor.forwardEvent,
        // with one call per emission.
        final ProfileSession event = (ProfileSession)o;
        ApplicationMonitor.forwardEvent(this.listener, event);
        return Unit.INSTANCE;
    }

}
