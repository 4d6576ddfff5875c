/*
 * Holds the client and table name that the log, reader and snapshot tables share; each subclass
 * says in initialize how its table is prepared.
 */
package io.renvaza.event;

import io.renvaza.util.MySQLClient;

import java.sql.Connection;
import java.sql.SQLException;

/** A table of the log database, reached through one client. */
public abstract class LogAccessor {
    /**
     * MySQL's error code for a table that does not exist.
     */
    private static final int NO_SUCH_TABLE = 1146;

    private final MySQLClient mClient;
    private final String mTableName;

    LogAccessor(MySQLClient client, String tableName) {
        mClient = client;
        mTableName = tableName;
    }

    public final MySQLClient getMySQL() {
        return mClient;
    }

    /**
     * Wrapped in backticks so it can be spliced straight into SQL text.
     */
    final String getTableName() {
        return "`" + mTableName + "`";
    }

    abstract void initialize(Connection connection) throws SQLException;

    static boolean isMissingTable(SQLException e) {
        return e.getErrorCode() == NO_SUCH_TABLE;
    }
}
