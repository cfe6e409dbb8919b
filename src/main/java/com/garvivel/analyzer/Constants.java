/*
 * Has no members, and its private constructor keeps it from being instantiated.
 */
package com.garvivel.analyzer;

public final class Constants {
    private Constants() {
    }
}
