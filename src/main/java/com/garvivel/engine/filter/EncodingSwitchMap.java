package com.garvivel.engine.filter;

/**
 * Ordinal lookup table for switches over encoding types.
 *
 */
public final class EncodingSwitchMap
{
	public static final int[] $SwitchMap$com$garvivel$analyzer$filter$EncodingType;

	/**
	 * IDENTITY, DEFLATE and GZIP get cases 1-3. An unlisted EncodingType stays 0 and hits the
	 * default branch.
	 */
	static
	{
		int[] encodings = new int[EncodingType.values().length];
		encodings[EncodingType.IDENTITY.ordinal()] = 1;
		encodings[EncodingType.DEFLATE.ordinal()] = 2;
		encodings[EncodingType.GZIP.ordinal()] = 3;
		$SwitchMap$com$garvivel$analyzer$filter$EncodingType = encodings;
	}
}
