package com.garvivel.app.restriction;

import com.garvivel.data.model.WebFilter;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Feeds web filter updates into the owner's restriction state, and applies the change when the
 * active state flips.
 */
public final class StateCollector implements FlowCollector<WebFilter> {

    private ProxyService owner;

    public StateCollector(ProxyService owner) {
        this.owner = owner;
    }

    /**
     * applyStateChange runs only when this filter flips the active state, so repeated equivalent
     * filters do nothing. This never suspends.
     */
    @Override
    public Object emit(WebFilter webFilter, Continuation<? super Unit> continuation) {

        if (ProxyService.getStateHandler(this.owner).setLicense(webFilter)) {
            ProxyService.applyStateChange(this.owner);
        }

        return Unit.INSTANCE;
    }
}
