/*
 * Forwards every emitted TimedEntity list, unfiltered, to UserSession.updateStatuses for the one
 * session bound at construction; emit returns Unit.INSTANCE at once and never uses its
 * continuation.
 */
package com.garvivel.b.c.notify;

import com.garvivel.data.model.TimedEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class UpdatesCollector implements FlowCollector<List<? extends TimedEntity>> {
    private UserSession listener;

    public UpdatesCollector(UserSession listener) { this.listener = listener; }

    @Override
    public Object emit(List<? extends TimedEntity> entities, Continuation<? super Unit> continuation) {
        UserSession.updateStatuses(this.listener, entities);
        return Unit.INSTANCE;
    }

}
