/*
 * Finds the latest saved state strictly before a result id and puts it in the flow's context as an
 * id and a deserialized bundle. Without a matching row, or without the table at all, the defaults
 * stand, so on success both keys are always set.
 */
package io.renvaza.event;

import io.renvaza.os.Task;
import io.renvaza.util.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Puts the newest snapshot with result id < before into the context: "snapshot-event-id"
 * (its result id, 0 when none) and "snapshot-bundle" (empty when none).
 */
public class LoadingSnapshot extends Task {
    private final SnapshotAccessor mAccessor;
    private final long mBefore;

    public LoadingSnapshot(SnapshotAccessor accessor, long before) {
        mAccessor = accessor;
        mBefore = before;
    }

    @Override
    protected void doExecute() throws Throwable {
        long resultId = 0;
        Bundle bundle = new Bundle();
        // The bound is strict: with snapshots at 100 and 200, before = 200 picks 100, and before =
        // 100 finds none.
        try (PreparedStatement statement = mAccessor.getMySQL().getConnection().prepareStatement(
                "SELECT `id`,`data` FROM " + mAccessor.getTableName() + " WHERE `id` < ? ORDER BY `id` DESC LIMIT 1")) {
            statement.setLong(1, mBefore);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    resultId = rs.getLong(1);
                    // The data column holds the bundle as SavingSnapshot's Java serialization
                    // wrote it, so reading it back needs compatible classes on this side.
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2)))) {
                        bundle = (Bundle)in.readObject();
                    }
                }
            }
        } catch (SQLException e) {
            if (!LogAccessor.isMissingTable(e)) {
                throw e;
            }
        }
        getContext().putObject("snapshot-event-id", resultId);
        getContext().putObject("snapshot-bundle", bundle);
        finish();
    }
}
