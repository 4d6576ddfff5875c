/*
 * Writes entries of one kind to a log table; the prototype entry supplies the column definition
 * here and the column names for SavingLog's inserts.
 */
package io.renvaza.event;

import io.renvaza.util.MySQLClient;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class LogWriter<T extends LogEntry> extends LogAccessor {
    private final T mPrototype;

    public LogWriter(MySQLClient client, LogTable table, T prototype) {
        super(client, table.getName());
        mPrototype = prototype;
    }

    final T getPrototype() {
        return mPrototype;
    }

    /** Creates the table where it is missing. */
    @Override
    void initialize(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes repeated calls harmless; a definition of `a` int gives (`id`
            // bigint(20) PRIMARY KEY,`a` int).
            statement.execute("CREATE TABLE IF NOT EXISTS " + getTableName()
                    + " (`id` bigint(20) PRIMARY KEY," + mPrototype.getColumnDefinition() + ")");
        }
    }
}
