package com.garvivel.http;

/**
 * Turns a raw HttpResponse into a value of type T for the caller.
 */
public interface ResponseHandler<T> {
    public T handle(HttpResponse response);
}
