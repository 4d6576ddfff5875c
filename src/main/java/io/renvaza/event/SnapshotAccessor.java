package io.renvaza.event;

import io.renvaza.util.MySQLClient;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** The snapshot table: a serialized bundle under the result id that it was taken at. */
public class SnapshotAccessor extends LogAccessor {
    public SnapshotAccessor(MySQLClient client, String tableName) {
        super(client, tableName);
    }

    @Override
    void initialize(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + getTableName()
                    + " (`id` bigint(20) PRIMARY KEY, `time` bigint(20), `data` longblob)");
        }
    }
}
