/*
 * Decodes a packed int header into version, algorithm and compression. The no-argument constructor
 * keeps the defaults of 13, AES and GZip, and an invalid nibble makes the int constructor throw.
 */
package com.garvivel.analyzer.dictionary;

public final class StreamHeader
{
	// the current assigned version may be 0-127 so we cap it
	private byte version = 13;

	private Algorithm algorithm = Algorithm.AES;

	private Compression compression = Compression.GZip;

	public final Algorithm getAlgorithm(){
		return algorithm;
	}

	public final Compression getCompression() {
		return compression;
	}

	public final byte getVersion() {
		return version;
	}

	public StreamHeader(){
	}

	public StreamHeader(int headerAsHex4)
	{
		// Keeps bits 8 to 14; for example, 0x0D21 gives version 13, algorithm bits 0x20 and
		// compression bits 0x1.
		version =  (byte)((headerAsHex4 >> 8) & 0x7f);
		algorithm = AlgorithmResolver.findAlgorithm(headerAsHex4 & 0xf0);
		compression = CompressionResolver.findCompression(headerAsHex4 & 0xf);
	}
}
