package com.garvivel.flow;

import com.garvivel.data.model.Event;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ListFlowCollector implements FlowCollector<List<? extends Event>> {
    private ProfileScheduler p;

    public ListFlowCollector(ProfileScheduler p) {
        this.p = p;
    }

    @Override
    public Object emit(List<? extends Event> events, Continuation<? super Unit> continuation) {
        ProfileScheduler.applyEvents(p, events);
        return Unit.INSTANCE;
    }
}
