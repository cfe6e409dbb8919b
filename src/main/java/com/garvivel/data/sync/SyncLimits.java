/*
 * Has no members, and its private constructor prevents creating instances.
 */
package com.garvivel.data.sync;

public final class SyncLimits
{
	private SyncLimits() {}
}
