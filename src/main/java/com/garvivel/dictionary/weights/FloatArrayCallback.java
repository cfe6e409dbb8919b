/*
 * Callback that receives a float array of pages together with a page count.
 */
package com.garvivel.dictionary.weights;

public interface FloatArrayCallback
{
	void process(float[] pages, int pageCount);
}
