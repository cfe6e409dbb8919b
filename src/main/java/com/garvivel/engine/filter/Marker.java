/*
 * Has no members, and its private constructor prevents creating instances.
 */
package com.garvivel.engine.filter;

public final class Marker
{
	private Marker()
	{
	}
}
