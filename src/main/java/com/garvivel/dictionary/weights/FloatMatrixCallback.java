/*
 * Callback that receives a non-null two-dimensional float array together with a page count.
 */
package com.garvivel.dictionary.weights;

import org.jetbrains.annotations.NotNull;

public interface FloatMatrixCallback
{
	void process( @NotNull float[][] data, int pageCount);
}
