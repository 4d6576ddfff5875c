/*
 * Closes the client's connection, if one is open, then calls finish at once.
 */
package io.renvaza.util;

import io.renvaza.os.Task;

public class DisconnectingFromMySQL extends Task {
    private final MySQLClient mClient;

    public DisconnectingFromMySQL(MySQLClient client) {
        mClient = client;
    }

    @Override
    protected void doExecute() {
        mClient.close();
        finish();
    }
}
