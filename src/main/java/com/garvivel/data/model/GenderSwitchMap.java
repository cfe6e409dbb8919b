/*
 * Builds a table indexed by ordinal that maps GIRL to 1 and BOY to 2 for switches; any other
 * Gender constant reads 0.
 */
package com.garvivel.data.model;

/**
 * Ordinal lookup table for switches over genders.
 *
 */
public final class GenderSwitchMap
{
	public static final int[] $SwitchMap$com$garvivel$data$model$Gender;

	static
	{
		int[] genders = new int[Gender.values().length];
		genders[Gender.GIRL.ordinal()] = 1;
		genders[Gender.BOY.ordinal()] = 2;
		$SwitchMap$com$garvivel$data$model$Gender = genders;
	}

}
