/*
 * Abstract base holding an immutable label fixed at construction and read through a final getter.
 */
package com.garvivel.model2;

public abstract class LabeledItem {

    private final String label;

    public LabeledItem(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public LabeledItem(String label, byte marker) {
        this(label);
    }
}
