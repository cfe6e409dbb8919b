package com.garvivel.data.model;

/**
 * Ordinal lookup table for switches over json value tokens.
 *
 */
public final class JsonValueSwitchMap
{
	public static final int[] $SwitchMap$a$a$d;

	/**
	 * STRING, NUMBER, BOOLEAN and NULL get cases 1-4. All other tokens stay 0 and reach the
	 * default branch.
	 */
	static
	{
		int[] tokens = new int[a.a.d.values().length];
		tokens[a.a.d.STRING.ordinal()] = 1;
		tokens[a.a.d.NUMBER.ordinal()] = 2;
		tokens[a.a.d.BOOLEAN.ordinal()] = 3;
		tokens[a.a.d.NULL.ordinal()] = 4;
		$SwitchMap$a$a$d = tokens;
	}
}
