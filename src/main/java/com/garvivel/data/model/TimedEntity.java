/*
 * Base class for subclassing whose protected constructor takes a long createdAt; it declares no
 * fields or methods.
 */
package com.garvivel.data.model;

public class TimedEntity
{
	protected TimedEntity(long createdAt)
	{
	}
}
