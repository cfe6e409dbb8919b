/*
 * Maps an ordinal back to its SyncState constant by scanning SyncState.values() in declaration
 * order.
 */
package com.garvivel.app.cache;

import kotlin.jvm.JvmStatic;

public final class EnumLookup {
    private EnumLookup() {}

    @JvmStatic
    public static SyncState fromOrdinal(final int ordinal) {
        for (final SyncState value : SyncState.values()) {
            if (value.ordinal() == ordinal) { return value; }
        }
        // Reached for any ordinal no constant has, such as -1, so callers get null and not an
        // exception.
        return null;
    }

    public EnumLookup(byte marker) { this(); }
}
