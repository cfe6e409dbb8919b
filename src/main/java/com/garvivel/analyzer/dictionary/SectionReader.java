/*
 * Contract for a typed section reader: readChunk consumes keyed chunks of a given length, skip
 * passes over a length, and readValue yields the value.
 */
package com.garvivel.analyzer.dictionary;

import org.jetbrains.annotations.NotNull;

import java.io.DataInputStream;

public interface SectionReader<T>
{
	void readChunk( @NotNull String key, int length, @NotNull DataInputStream reader );
	T readValue();
	void skip( int length );
}
