/*
 * Mutable holder for a dictionary entry array and two maps from names to float-array and int-array
 * callbacks. Every field starts null and may be set back to null, and each setter stores the
 * reference it is given.
 */
package com.garvivel.analyzer.dictionary;

import com.garvivel.dictionary.weights.FloatArrayCallback;
import com.garvivel.dictionary.weights.IntArrayCallback;

import org.jetbrains.annotations.Nullable;

import java.util.Map;

public final class Pipeline
{
	private DictionaryEntry @Nullable [] entries;
	private @Nullable
	Map<String,? extends FloatArrayCallback> floatProcessors;
	private @Nullable
	Map<String,? extends IntArrayCallback> intProcessors;

	public final DictionaryEntry @Nullable [] getEntries() {
		return entries;
	}

	public final void setEntries(DictionaryEntry @Nullable [] entries) {
		this.entries = entries;
	}

	@Nullable
	public final Map<String,FloatArrayCallback> getFloatProcessors() {
		// The raw cast turns the stored map, whose values may be any subtype, into
		// Map<String,FloatArrayCallback>. Reading from it is sound, but putting a callback of
		// another type through it would break the element type the setter received.
		return (Map)floatProcessors;
	}

	public final void setFloatProcessors(@Nullable Map<String,? extends FloatArrayCallback> floatProcessors) {
		this.floatProcessors = floatProcessors;
	}

	@Nullable
	public final Map<String,IntArrayCallback> getIntProcessors() {
		return (Map)intProcessors;
	}

	public final void setIntProcessors(@Nullable Map<String,? extends IntArrayCallback> intProcessors) {
		this.intProcessors = intProcessors;
	}

	public Pipeline()
	{
	}

}
