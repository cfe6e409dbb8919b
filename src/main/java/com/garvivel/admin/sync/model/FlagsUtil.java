/*
 * Declares no fields or methods; its only members are two constructors, one delegating to the
 * other.
 */
package com.garvivel.admin.sync.model;

public final class FlagsUtil {
    private FlagsUtil() {}

    public FlagsUtil(byte marker) { this(); }
}
