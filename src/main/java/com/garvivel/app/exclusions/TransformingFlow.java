package com.garvivel.app.exclusions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * A flow of strings that passes every upstream value through a ProfileEmitter built from the
 * supplied UserProfileStore and key.
 */
public final class TransformingFlow implements Flow<String> {

    private Flow upstream;
    private UserProfileStore mapper;
    private String key;

    /**
     * Construct a new transforming flow.
     *
     * @param upstream     The flow to transform.
     * @param key          The key handed to the emitter.
     */
    public TransformingFlow(Flow upstream, UserProfileStore mapper, String key) {

        this.upstream = upstream;
        this.mapper = mapper;
        this.key = key;

    }

    /**
     * A new ProfileEmitter is made on each collect. If upstream suspends, the suspension marker is
     * passed back so the caller resumes later; otherwise collection completes with Unit.
     */
    @Override
    public Object collect(FlowCollector<? super String> collector, Continuation<? super Unit> continuation) {

        // Each upstream value goes through a ProfileEmitter on its way to the collector.
        Object result = upstream.collect(new ProfileEmitter(collector, mapper, key), continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
