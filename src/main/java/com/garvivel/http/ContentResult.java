/*
 * ServiceResult carrying a response body: getError always returns null, so isSuccess is always
 * true, and hasContent depends only on whether the content given to the constructor is non-null.
 */
package com.garvivel.http;

final class ContentResult extends ServiceResult {
    private final String content;

    public ContentResult(int code, String content) {
        super(code);
        this.content = content;
    }

    //====================================================
    // Getters
    //====================================================
    @Override public final String getContent() { return this.content; }

    //====================================================
    // No error => null
    //====================================================
    @Override public final ApiError getError() { return null; }
}
