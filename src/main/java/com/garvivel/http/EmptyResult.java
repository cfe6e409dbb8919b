/*
 * Result holding only a status code; content and error are both null.
 */
package com.garvivel.http;

final class EmptyResult extends ServiceResult {
    public EmptyResult(int code) { super(code); }

    @Override public final String getContent() { return null; }
    @Override public final ApiError getError() { return null; }
}
