package com.landelix.api;

/**
 * A CSV data file that a script reads rows from.
 */
public interface CSVTable {
}
