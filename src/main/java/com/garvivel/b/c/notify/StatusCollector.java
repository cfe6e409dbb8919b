package com.garvivel.b.c.notify;

import com.garvivel.data.model.WebFilterMode;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StatusCollector implements FlowCollector<Pair<? extends Boolean, ? extends WebFilterMode>> {
    private UserSession listener;

    public StatusCollector(UserSession listener) { this.listener = listener; }

    @Override
    public Object emit(Pair<? extends Boolean, ? extends WebFilterMode> o, Continuation<? super Unit> continuation) {
        final Pair<? extends Boolean, ? extends WebFilterMode> pair = (Pair<? extends Boolean, ? extends WebFilterMode>)o;
        // Uses the same gate as ServiceStateCollector: the account type reaches updateProxyState only when
        // the first value is true.
        if (pair.getFirst()) {
            UserSession.updateProxyState(this.listener, pair.getSecond());
        }
        return Unit.INSTANCE;
    }

}
