/*
 * Creates one instance of itself when the class is initialized and has no other behavior.
 */
package com.garvivel.analyzer.dictionary;

public final class Bootstrap
{
	static
	{
		new Bootstrap();
	}

	private Bootstrap() {}
}
