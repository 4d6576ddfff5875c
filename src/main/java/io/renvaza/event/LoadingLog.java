/*
 * Reads one page of a log table into the flow's context. It selects rows from the given id on,
 * builds each through the reader's factory, and stores the list even when nothing was found. A
 * missing table counts as an empty log, so a reader that starts before any writer gets an empty
 * list rather than a failure.
 */
package io.renvaza.event;

import io.renvaza.os.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Puts at most count entries with id >= firstId, in id order, into the context under "log-entries". */
public class LoadingLog<T extends LogEntry> extends Task {
    private final LogReader<T> mReader;
    private final long mFirstId;
    private final int mCount;

    public LoadingLog(LogReader<T> reader, long firstId, int count) {
        mReader = reader;
        mFirstId = firstId;
        mCount = count;
    }

    @Override
    protected void doExecute() throws Throwable {
        List<T> entries = new ArrayList<>();
        // Ids may have gaps: with rows 5, 6, 9 and 10, firstId 5 and count 3 give 5, 6 and 9, and
        // a count of 0 gives none.
        try (PreparedStatement statement = mReader.getMySQL().getConnection().prepareStatement(
                "SELECT * FROM " + mReader.getTableName() + " WHERE `id` >= ? ORDER BY `id` LIMIT ?")) {
            statement.setLong(1, mFirstId);
            statement.setInt(2, mCount);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    entries.add(mReader.getFactory().createLogEntry(rs));
                }
            }
        } catch (SQLException e) {
            if (!LogAccessor.isMissingTable(e)) {
                throw e;
            }
        }
        getContext().putObject("log-entries", entries);
        finish();
    }
}
