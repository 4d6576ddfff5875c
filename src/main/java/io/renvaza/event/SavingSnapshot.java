/*
 * Stores the application's state as one row of the snapshot table. The bundle is serialized in
 * memory first; then the table is created if needed and the row is inserted with its result id and
 * time.
 */
package io.renvaza.event;

import io.renvaza.os.Task;
import io.renvaza.util.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

/** Stores the bundle under the result id, creating the table where it is missing. */
public class SavingSnapshot extends Task {
    private final SnapshotAccessor mAccessor;
    private final Bundle mBundle;
    private final long mResultId;
    private final long mTime;

    public SavingSnapshot(SnapshotAccessor accessor, Bundle bundle, long resultId, long time) {
        mAccessor = accessor;
        mBundle = bundle;
        mResultId = resultId;
        mTime = time;
    }

    @Override
    protected void doExecute() throws Throwable {
        // Serializing first means a bundle that cannot be written fails the task before any row is
        // written.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(data)) {
            out.writeObject(mBundle);
        }
        Connection connection = mAccessor.getMySQL().getConnection();
        // Runs on every save, so the first snapshot works on an empty database; a result id
        // already stored breaks the primary key and fails the task.
        mAccessor.initialize(connection);
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + mAccessor.getTableName() + " (`id`,`time`,`data`) VALUES (?,?,?)")) {
            statement.setLong(1, mResultId);
            statement.setLong(2, mTime);
            statement.setBytes(3, data.toByteArray());
            statement.executeUpdate();
        }
        finish();
    }
}
