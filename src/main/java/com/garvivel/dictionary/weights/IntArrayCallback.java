/*
 * Callback with a single method that receives an int array to process.
 */
package com.garvivel.dictionary.weights;

public interface IntArrayCallback
{
	void process( int[] data );
}
