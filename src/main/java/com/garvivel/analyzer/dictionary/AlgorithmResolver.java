/*
 * Maps an int to the Algorithm whose value equals its bits 4 to 7 (value & 0xf0), or throws
 * IllegalArgumentException when none matches.
 */
package com.garvivel.analyzer.dictionary;

public final class AlgorithmResolver
{
	private AlgorithmResolver()
	{
	}

	public static Algorithm findAlgorithm(int algorithm)
	{
		int alg = algorithm & 0xf0;
		for(Algorithm a : Algorithm.values())
			if(a.getValue() == alg)
				return a;
		throw new IllegalArgumentException("invalid algorithm value");
	}
}
