/*
 * Base for response results: subclasses supply content and error, and the final helpers derive
 * state only from those two getters. isSuccess means the error is null, and hasContent means the
 * content is non-null. toReader wraps content in a Gson JsonReader for streaming parsing, and
 * toString summarises the result for logs.
 */
package com.garvivel.http;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;

public abstract class ServiceResult {
    public static final ResultParser factory = new ResultParser((byte) 0);

    private final int code;
    protected ServiceResult(int code) { this.code = code; }

    //===========================================
    // Getters
    //===========================================
    public final int getCode() { return this.code; }

    //===========================================
    // Abstract stuff
    //===========================================
    public abstract String getContent();
    public abstract ApiError getError();


    //===========================================
    // Public helpers
    //===========================================
    public final boolean hasContent() { return getContent() != null; }
    public final boolean isSuccess() { return getError() == null; }

    public final JsonReader toReader() {
        String content = getContent();
        // Null or empty content returns null instead of a reader with nothing to parse, so callers
        // must check for null.
        if (content == null || content.length() == 0) { return null; }
        return new JsonReader(new StringReader(content));
    }

    @Override
    public String toString() {
        // Content with no error prints Ok; any result with null content prints No Content, even
        // when it carries an error.
        if (this.hasContent()) {
            if (this.isSuccess()) { return "Ok"; }
            else {
                final ApiError error = this.getError();
                return "Error: " + (error == null ? null : error.getMessage());
            }
        }
        else { return "No Content"; }
    }
}
