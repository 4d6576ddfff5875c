package io.renvaza.util;

import io.renvaza.os.Task;

/** Opens the client's connection, unless it is open and valid. */
public class ConnectingToMySQL extends Task {
    private final MySQLClient mClient;

    public ConnectingToMySQL(MySQLClient client) {
        mClient = client;
    }

    @Override
    protected void doExecute() throws Throwable {
        mClient.connect();
        finish();
    }
}
