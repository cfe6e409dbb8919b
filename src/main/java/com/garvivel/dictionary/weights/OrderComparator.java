/*
 * Orders elements by their DictionaryEntry index using Kotlin compareValues. Every compared
 * element must be a DictionaryEntry, or the cast throws ClassCastException.
 */
package com.garvivel.dictionary.weights;

import com.garvivel.analyzer.dictionary.DictionaryEntry;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OrderComparator<T> implements Comparator<T>
{
	@Override
	public int compare( T t1, T t2 )
	{
		return ComparisonsKt.compareValues( ((DictionaryEntry) t1).getIndex(), ((DictionaryEntry) t2).getIndex() );
	}
}
