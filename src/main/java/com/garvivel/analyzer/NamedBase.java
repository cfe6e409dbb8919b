/*
 * Abstract type with a single private constructor taking a name, and no fields or methods.
 */
package com.garvivel.analyzer;

public abstract class NamedBase {
    private NamedBase(String name) {
    }
}
