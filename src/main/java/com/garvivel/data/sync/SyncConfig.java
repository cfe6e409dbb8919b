package com.garvivel.data.sync;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;

public final class SyncConfig
{
	/**
	 * Tables in a fixed order. getTables returns this same array, so a caller's writes affect
	 * everyone.
	 */
	@NotNull
	private static final Table<?>[] tables = new Table[]{
		WebAccess.getTable(),
		PhoneCallEntry.getTable(),
		ApplicationEntry.getTable(),
		};

	@NotNull
	public static Table<?>[] getTables(){
		return tables;
	}


	/**
	 * Eight days, which is 691,200,000 ms.
	 */
	private static final long retentionMillis = TimeUnit.DAYS.toMillis(8);

	public static final long getRetentionMillis()
	{
		return retentionMillis;
	}
}
