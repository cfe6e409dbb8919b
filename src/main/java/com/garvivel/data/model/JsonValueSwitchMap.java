/*
 * Builds a table indexed by Gson JsonToken ordinal with case numbers STRING 1, NUMBER 2, BOOLEAN 3
 * and NULL 4. Other tokens, such as BEGIN_OBJECT, read 0, so a switch on them falls to its
 * default.
 */
package com.garvivel.data.model;

/**
 * Ordinal lookup table for switches over json value tokens.
 *
 */
public final class JsonValueSwitchMap
{
	public static final int[] $SwitchMap$a$a$d;

	static
	{
		int[] tokens = new int[com.google.gson.stream.JsonToken.values().length];
		tokens[com.google.gson.stream.JsonToken.STRING.ordinal()] = 1;
		tokens[com.google.gson.stream.JsonToken.NUMBER.ordinal()] = 2;
		tokens[com.google.gson.stream.JsonToken.BOOLEAN.ordinal()] = 3;
		tokens[com.google.gson.stream.JsonToken.NULL.ordinal()] = 4;
		$SwitchMap$a$a$d = tokens;
	}
}
