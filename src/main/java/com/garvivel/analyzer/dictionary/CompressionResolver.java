/*
 * Maps an int to the Compression whose value equals its low four bits (value & 0xf), or throws
 * IllegalArgumentException when none matches. For example, 0x21 is looked up as 1.
 */
package com.garvivel.analyzer.dictionary;

/**
 * Resolves compression type for specified value.
 *
 */
public final class CompressionResolver
{
	private CompressionResolver()
	{
	}

	public static Compression findCompression(int compression)
	{
		int comp = compression & 0xf;
		for(Compression c : Compression.values())
			if(c.getValue() == comp)
				return c;
		throw new IllegalArgumentException("invalid compression value");
	}
}
