/*
 * Scans every Processor constant in declaration order and returns the first one whose byte value
 * equals the argument, or null if none matches.
 */
package com.garvivel.analyzer.dictionary;

import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.Nullable;

public final class ProcessorResolver
{
	private ProcessorResolver()
	{
	}

	@JvmStatic
	public static  @Nullable
	Processor findByValue( byte value )
	{
		for(Processor p : Processor.values())
			if(p.getValue() == value)
				return p;
		return null;
	}
}
