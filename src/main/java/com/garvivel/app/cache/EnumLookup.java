package com.garvivel.app.cache;

import kotlin.jvm.JvmStatic;

public final class EnumLookup {
    private EnumLookup() {}

    @JvmStatic
    public static TrySyncContinuation fromOrdinal(final int ordinal) {
        for (final TrySyncContinuation value : TrySyncContinuation.values()) {
            if (value.ordinal() == ordinal) { return value; }
        }
        return null;
    }

    public EnumLookup(byte marker) { this(); }
}
