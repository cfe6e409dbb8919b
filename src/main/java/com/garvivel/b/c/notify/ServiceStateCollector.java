/*
 * Forwards each (flag, ExpiringValue) emission of a Flow to UserSession.updateServiceState for the
 * one session bound at construction.
 */
package com.garvivel.b.c.notify;

import com.garvivel.app.profile.ExpiringValue;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ServiceStateCollector implements FlowCollector<Pair<? extends Boolean, ? extends ExpiringValue>> {
    private UserSession listener;

    public ServiceStateCollector(UserSession listener) { this.listener = listener; }

    /**
     * Returning Unit.INSTANCE, not the suspension marker, tells the coroutine caller that emit
     * finished at once; the continuation is never used.
     */
    @Override
    public Object emit(Pair<? extends Boolean, ? extends ExpiringValue> pair, Continuation<? super Unit> continuation) {
        // Only pairs whose first value is true are forwarded. On false the emission is dropped and
        // its ExpiringValue is ignored.
        if (pair.getFirst()) {
            UserSession.updateServiceState(this.listener, pair.getSecond());
        }
        return Unit.INSTANCE;
    }

}
