package com.garvivel.app.restriction;

import com.garvivel.data.model.WebFilter;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Flow of web filters, taken from an upstream flow through a ListEmitMapper.
 */
public final class LicenseFlow implements Flow<WebFilter> {

    private Flow upstream;

    /**
     * @param upstream
     *  The flow to map.
     */
    public LicenseFlow(Flow upstream) {
        this.upstream = upstream;
    }

    /**
     * Each collect wraps the collector in a fresh ListEmitMapper. A suspension marker from
     * upstream is returned unchanged so the caller resumes later; otherwise the result is Unit.
     */
    @Override
    public Object collect(FlowCollector<? super WebFilter> collector, Continuation<? super Unit> continuation) {
        Object result = this.upstream.collect(new ListEmitMapper(collector), continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
