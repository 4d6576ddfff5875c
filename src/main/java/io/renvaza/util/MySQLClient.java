/*
 * Keeps a single JDBC connection, which connect opens or reopens and close drops. All three
 * methods synchronize on the client, so none sees a half-replaced connection. getConnection
 * returns null before the first connect and after close.
 */
package io.renvaza.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Holds one JDBC connection to the database of its configuration.
 */
public class MySQLClient {
    private final MySQLConfig mConfig;
    private Connection mConnection;

    public MySQLClient(MySQLConfig config) {
        mConfig = config;
    }

    public synchronized Connection getConnection() {
        return mConnection;
    }

    synchronized void connect() throws SQLException {
        // A connection that answers isValid within two seconds is reused; otherwise the stale one
        // is closed before a new one is opened.
        if (mConnection != null && mConnection.isValid(2)) {
            return;
        }
        close();
        mConnection = DriverManager.getConnection(mConfig.getUrl(), mConfig.getUser(), mConfig.getPassword());
    }

    synchronized void close() {
        if (mConnection != null) {
            try {
                mConnection.close();
            } catch (SQLException e) {
                // closing anyway
            }
            mConnection = null;
        }
    }
}
