/*
 * Builds a table indexed by ordinal that gives ItemType case numbers: Info 1, Web 2, Application 3
 * and PhoneNumber 4. Any other constant reads 0.
 */
package com.garvivel.data.model;

/**
 * Ordinal lookup table for switches over item types.
 *
 */
public final class ItemTypeSwitchMap
{
	public static final int[] $SwitchMap$com$garvivel$data$model$ItemType;

	static
	{
		int[] types = new int[ItemType.values().length];
		types[ItemType.Info.ordinal()] = 1;
		types[ItemType.Web.ordinal()] = 2;
		types[ItemType.Application.ordinal()] = 3;
		types[ItemType.PhoneNumber.ordinal()] = 4;
		$SwitchMap$com$garvivel$data$model$ItemType = types;
	}
}
