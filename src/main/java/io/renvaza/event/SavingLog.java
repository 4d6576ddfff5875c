/*
 * Turns a batch of entries into one multi-row INSERT against the writer's table and times only the
 * database call.
 */
package io.renvaza.event;

import io.renvaza.os.Task;

import java.sql.Statement;
import java.util.List;

/** Inserts the entries in one statement. */
public class SavingLog<T extends LogEntry> extends Task {
    private final LogWriter<T> mWriter;
    private final List<T> mEntries;
    private long mExecTime;

    public SavingLog(LogWriter<T> writer, List<T> entries) {
        mWriter = writer;
        mEntries = entries;
    }

    /** How long the insert took, in ms. */
    public long getExecTime() {
        return mExecTime;
    }

    @Override
    protected void doExecute() throws Throwable {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(mWriter.getTableName())
                .append(" (`id`,").append(mWriter.getPrototype().getColumnNames()).append(") VALUES ");
        for (T entry : mEntries) {
            // Only the entry that is the same object as the first one opens without a comma, so
            // ids 7 and 8 give (7,values),(8,values).
            sql.append(entry == mEntries.get(0) ? "(" : ",(").append(entry.getId()).append(",")
                    .append(entry.getColumnValues()).append(")");
        }
        // The clock starts after the SQL text is built, so getExecTime covers only the round trip;
        // it stays 0 if the insert throws.
        long start = System.currentTimeMillis();
        try (Statement statement = mWriter.getMySQL().getConnection().createStatement()) {
            statement.execute(sql.toString());
        }
        mExecTime = System.currentTimeMillis() - start;
        finish();
    }
}
