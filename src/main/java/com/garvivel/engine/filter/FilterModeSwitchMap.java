package com.garvivel.engine.filter;

/**
 * Ordinal lookup table for switches over filter modes.
 *
 */
public final class FilterModeSwitchMap
{
	public static final int[] $SwitchMap$com$garvivel$analyzer$filter$FilterMode;

	/**
	 * Sensibility, Links and Simple get cases 1-3. Any other FilterMode constant stays 0.
	 */
	static
	{
		int[] modes = new int[FilterMode.values().length];
		modes[FilterMode.Sensibility.ordinal()] = 1;
		modes[FilterMode.Links.ordinal()] = 2;
		modes[FilterMode.Simple.ordinal()] = 3;
		$SwitchMap$com$garvivel$analyzer$filter$FilterMode = modes;
	}
}
