/*
 * Maps an encoding name to an EncodingType by comparing it case-insensitively with each constant's
 * value in declaration order. A null or unmatched name yields IDENTITY, so the result is never
 * null; for example, "GZIP" would match a value spelled "gzip".
 */
package com.garvivel.engine.filter;

import kotlin.jvm.JvmStatic;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the encoding value to the encoding items
 *
 */
public final class EncodingResolver
{
	private EncodingResolver()
	{
	}

	@JvmStatic
	public static @NotNull EncodingType findEncoding( @Nullable String encodingType)
	{
		if(encodingType == null) return EncodingType.IDENTITY;

		for(EncodingType encoding : EncodingType.values())
			if(StringsKt.equals( encodingType, encoding.getValue(), true ))
				return encoding;

		return EncodingType.IDENTITY;
	}
}
