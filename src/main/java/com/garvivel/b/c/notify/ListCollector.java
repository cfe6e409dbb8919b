package com.garvivel.b.c.notify;

import com.garvivel.data.model.TimedEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ListCollector implements FlowCollector<List<? extends TimedEntity>> {
    private UserSession listener;

    public ListCollector(UserSession listener) { this.listener = listener; }

    @Override
    public Object emit(List<? extends TimedEntity> o, Continuation<? super Unit> continuation) {
        final List<? extends TimedEntity> entities = (List<? extends TimedEntity>) o;
        UserSession.updateStatuses(this.listener, entities);
        return Unit.INSTANCE;
    }

}
