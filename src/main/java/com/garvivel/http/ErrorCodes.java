/*
 * Finds the ErrorCode whose code field equals the given number, scanning values() in order;
 * unmatched numbers give UNEXPECTED_ERROR, never null.
 */
package com.garvivel.http;

import kotlin.jvm.JvmStatic;

public final class ErrorCodes {
    private ErrorCodes() {}

    @JvmStatic
    public static ErrorCode fromCode(final int code) {
        for (final ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code) { return errorCode; }
        }
        return ErrorCode.UNEXPECTED_ERROR;
    }

    public ErrorCodes(byte marker) { this(); }
}
