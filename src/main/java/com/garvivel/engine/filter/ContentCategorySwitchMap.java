package com.garvivel.engine.filter;

import com.garvivel.analyzer.ContentCategory;

/**
 * Ordinal lookup table for switches over content categories.
 *
 */
public final class ContentCategorySwitchMap
{
	public static final int[] $SwitchMap$com$garvivel$analyzer$ContentCategory;

	/**
	 * Only Porn and Violence get cases, 1 and 2. Every other ContentCategory stays 0.
	 */
	static
	{
		int[] categories = new int[ContentCategory.values().length];
		categories[ContentCategory.Porn.ordinal()] = 1;
		categories[ContentCategory.Violence.ordinal()] = 2;
		$SwitchMap$com$garvivel$analyzer$ContentCategory = categories;
	}
}
