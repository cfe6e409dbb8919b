/*
 * Declares the schema edits a migration can make, with a version number it can read and set;
 * ReportStorage creates its report tables through createTable.
 */
package com.garvivel.database;

/**
 * Tables, columns and indexes of a database, and the version of its schema.
 */
public interface Schema {
    int getVersion();

    void setVersion(int version);

    void createTable(String table, ColumnDefinition... fields);

    void dropColumns(String table, String... fields);

    void renameTable(String from, String to);

    void dropTable(String name);

    void createIndex(String name, boolean unique, String table, String... fields);
}
