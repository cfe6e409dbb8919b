/*
 * Maps a native category number to the Category with that ordinal by linear scan; negative or
 * out-of-range numbers yield null.
 */
package com.garvivel.analyzer;

import kotlin.jvm.JvmStatic;

public final class OrdinalLookup {

    private OrdinalLookup() { }

    @JvmStatic
    public static Category fromOrdinal(int nativeCategory) {
        for (Category category : Category.values()) {
            if (category.ordinal() == nativeCategory) {
                return category;
            }
        }
        return null;
    }
}
