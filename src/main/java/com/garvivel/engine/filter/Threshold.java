package com.garvivel.engine.filter;

/**
 * Simple class that isolates the data for a threshold
 *
 */
final class Threshold
{
	/**
	 * Immutable pair. The weight is kept even when the threshold is disabled.
	 */
	private final boolean enabled;
	private final float weight;

	public Threshold( boolean enabled, float weight )
	{
		this.enabled = enabled;
		this.weight = weight;
	}

	public final float getWeight()
	{
		return weight;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}
}
