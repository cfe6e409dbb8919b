/*
 * Has no members, and its private constructor prevents creating instances.
 */
package com.garvivel.analyzer.dictionary;

public final class Constants
{
	private Constants()
	{
	}
}
