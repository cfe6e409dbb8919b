/*
 * Persistence contract for DataObject types: save returns a non-null object, load by identifier
 * and Settings may return null, and update takes the object, a set of field names and Settings.
 */
package com.garvivel.data.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public interface EntityStore<T extends DataObject>
{
	@NotNull
	T save(@NotNull final T object);

	@Nullable
	T load(@NotNull final String identifier, @NotNull final Settings settings);

	void update(@NotNull final T object, @NotNull final Set<String> fields, @NotNull final Settings settings);
}
