package com.garvivel.b.c.notify;

import com.garvivel.data.model.AccountType;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StatusCollector implements FlowCollector<Pair<? extends Boolean, ? extends AccountType>> {
    private UserSession listener;

    public StatusCollector(UserSession listener) { this.listener = listener; }

    @Override
    public Object emit(Object o, Continuation continuation) {
        final Pair<? extends Boolean, ? extends AccountType> pair = (Pair<? extends Boolean, ? extends AccountType>)o;
        // Uses the same gate as PairCollector: the account type reaches updateProxyState only when
        // the first value is true.
        if (pair.getFirst()) {
            UserSession.updateProxyState(this.listener, pair.getSecond());
        }
        return Unit.INSTANCE;
    }

}
