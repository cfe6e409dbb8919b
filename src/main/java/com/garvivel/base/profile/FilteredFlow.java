/*
 * A Flow of ProfileSession that, on collect, wraps the downstream collector in a
 * ProfileFlowCollector holding the tag and ProfileCache, then collects the source flow into it. If
 * the source suspends, the COROUTINE_SUSPENDED marker is passed back so the continuation resumes
 * later. Otherwise the method returns Unit to signal that collection is complete.
 */
package com.garvivel.base.profile;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Wraps the flow with a profile cache and the specified tag
 *
 */
public final class FilteredFlow implements Flow<ProfileSession>
{
	private Flow source;
	private String tag;
	private ProfileCache filter;

	public FilteredFlow(Flow source, String tag, ProfileCache filter )
	{
		this.source = source;
		this.tag = tag;
		this.filter = filter;
	}

	@Override
	public Object collect(FlowCollector<? super ProfileSession> profileSessionFlowCollector, Continuation<? super Unit> continuation)
	{
		FlowCollector collector = new ProfileFlowCollector(profileSessionFlowCollector, tag, filter);
		Object result = source.collect(collector, continuation);
		if(result == IntrinsicsKt.getCOROUTINE_SUSPENDED())
			return result;
		return Unit.INSTANCE;
	}
}
