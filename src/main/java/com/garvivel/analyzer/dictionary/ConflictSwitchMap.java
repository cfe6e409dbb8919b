package com.garvivel.analyzer.dictionary;

/**
 * Ordinal lookup table for switches over conflict policies.
 *
 */
public final class ConflictSwitchMap
{
	public static final int[] $SwitchMap$com$garvivel$analyzer$dictionary$ConflictPolicy;

	/**
	 * Cases 1 to 5 follow the listed order. A ConflictPolicy left out here keeps 0 and takes the
	 * default branch.
	 */
	static
	{
		int[] policies = new int[ConflictPolicy.values().length];
		policies[ConflictPolicy.Replace.ordinal()] = 1;
		policies[ConflictPolicy.Ignore.ordinal()] = 2;
		policies[ConflictPolicy.ThrowsException.ordinal()] = 3;
		policies[ConflictPolicy.Add.ordinal()] = 4;
		policies[ConflictPolicy.Reset.ordinal()] = 5;
		$SwitchMap$com$garvivel$analyzer$dictionary$ConflictPolicy = policies;
	}
}
