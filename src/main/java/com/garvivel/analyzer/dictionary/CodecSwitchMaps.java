/*
 * Builds two tables indexed by enum ordinal that give switch case numbers: Raw 1 and AES 2 for
 * Algorithm, and Raw 1 and GZip 2 for Compression. The slot of any other constant keeps the array
 * default of 0.
 */
package com.garvivel.analyzer.dictionary;

/**
 * Ordinal lookup tables for switches over algorithms and compressions.
 *
 */
public final class CodecSwitchMaps
{
	public static final int[] $SwitchMap$com$garvivel$analyzer$dictionary$Algorithm;
	public static final int[] $SwitchMap$com$garvivel$analyzer$dictionary$Compression;

	static
	{
		int[] algorithms = new int[Algorithm.values().length];
		algorithms[Algorithm.Raw.ordinal()] = 1;
		algorithms[Algorithm.AES.ordinal()] = 2;
		$SwitchMap$com$garvivel$analyzer$dictionary$Algorithm = algorithms;
		int[] compressions = new int[Compression.values().length];
		compressions[Compression.Raw.ordinal()] = 1;
		compressions[Compression.GZip.ordinal()] = 2;
		$SwitchMap$com$garvivel$analyzer$dictionary$Compression = compressions;
	}
}
