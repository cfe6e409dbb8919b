package com.garvivel.data.model;

/**
 * Ordinal lookup table for switches over json end tokens.
 *
 */
public final class JsonEndSwitchMap
{
	public static final int[] $SwitchMap$a$a$d;

	/**
	 * NULL maps to 1 and END_DOCUMENT to 2. All other tokens stay 0.
	 */
	static
	{
		int[] tokens = new int[com.google.gson.stream.JsonToken.values().length];
		tokens[com.google.gson.stream.JsonToken.NULL.ordinal()] = 1;
		tokens[com.google.gson.stream.JsonToken.END_DOCUMENT.ordinal()] = 2;
		$SwitchMap$a$a$d = tokens;
	}
}
