/*
 * Contract that lists its available names and returns a Database for a tag queried with options.
 */
package com.garvivel.base.profile;

import com.garvivel.database.Database;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface DataSource
{
	@NotNull
	Set<String> getNames();

	@NotNull
	Database query(@NotNull String tag, @NotNull QueryOptions options );
}
