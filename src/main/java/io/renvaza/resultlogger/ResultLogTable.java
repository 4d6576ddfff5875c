/*
 * Binds the result log to a named table with capacity fixed at one million.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.LogTable;

public class ResultLogTable extends LogTable {
    public ResultLogTable(String tableName) {
        super(tableName);
    }

    @Override
    public final int capacity() {
        return 1000000;
    }
}
