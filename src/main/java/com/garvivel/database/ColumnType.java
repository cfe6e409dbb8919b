/*
 * Lists the SQL column types a schema can declare; CHAR, LONG and BOOL are the very constants
 * VARCHAR, BIGINT and BOOLEAN, so equality checks and hasLength treat them alike.
 */
package com.garvivel.database;

public enum ColumnType {
    IDENTITY,
    BOOLEAN,
    INT,
    BIGINT,
    DOUBLE,
    VARCHAR,
    BINARY,
    TEXT;

    /** other names of the same column types */
    public static final ColumnType CHAR = VARCHAR;
    public static final ColumnType LONG = BIGINT;
    public static final ColumnType BOOL = BOOLEAN;

    /** whether the SQL type takes a length */
    public boolean hasLength() {
        return this == VARCHAR || this == BINARY;
    }
}
