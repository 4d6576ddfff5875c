package io.renvaza.event;

/** One row of a log table: its id, then the columns that the entry defines. */
public abstract class LogEntry {
    private long mId;

    public final long getId() {
        return mId;
    }

    public final void setId(long id) {
        mId = id;
    }

    public abstract String getColumnDefinition();

    public abstract String getColumnNames();

    public abstract String getColumnValues();
}
