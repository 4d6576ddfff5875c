/*
 * Reads a log table through a factory that turns rows into entries, and learns from the table
 * which entry id comes next; until initialize runs, that id is 1.
 */
package io.renvaza.event;

import io.renvaza.util.MySQLClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LogReader<T extends LogEntry> extends LogAccessor {
    private final LogEntryFactory<T> mFactory;
    private long mNextEntryId = 1;

    public LogReader(MySQLClient client, LogTable table, LogEntryFactory<T> factory) {
        super(client, table.getName());
        mFactory = factory;
    }

    public long getNextEntryId() {
        return mNextEntryId;
    }

    final LogEntryFactory<T> getFactory() {
        return mFactory;
    }

    /** The next entry id is MAX(id)+1, or 1 where the table is empty or missing. */
    @Override
    void initialize(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT MAX(`id`) FROM " + getTableName())) {
            // MAX over an empty table yields one NULL row, which getLong reads as 0, so the next
            // id is 1; with a largest id of 41 it is 42.
            rs.next();
            mNextEntryId = rs.getLong(1) + 1;
        } catch (SQLException e) {
            if (!isMissingTable(e)) {
                throw e;
            }
            mNextEntryId = 1;
        }
    }
}
