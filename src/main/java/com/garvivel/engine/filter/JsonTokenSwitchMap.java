package com.garvivel.engine.filter;

/**
 * Ordinal lookup table for switches over json tokens.
 *
 */
public final class JsonTokenSwitchMap
{
	public static final int[] $SwitchMap$a$a$d;

	/**
	 * The ten listed tokens get cases 1-10 in order. Any other a.a.d constant keeps 0 and takes
	 * the default branch.
	 */
	static
	{
		int[] tokens = new int[a.a.d.values().length];
		tokens[a.a.d.BEGIN_ARRAY.ordinal()] = 1;
		tokens[a.a.d.END_ARRAY.ordinal()] = 2;
		tokens[a.a.d.BEGIN_OBJECT.ordinal()] = 3;
		tokens[a.a.d.END_OBJECT.ordinal()] = 4;
		tokens[a.a.d.NAME.ordinal()] = 5;
		tokens[a.a.d.STRING.ordinal()] = 6;
		tokens[a.a.d.NUMBER.ordinal()] = 7;
		tokens[a.a.d.BOOLEAN.ordinal()] = 8;
		tokens[a.a.d.NULL.ordinal()] = 9;
		tokens[a.a.d.END_DOCUMENT.ordinal()] = 10;
		$SwitchMap$a$a$d = tokens;
	}
}//end of class
