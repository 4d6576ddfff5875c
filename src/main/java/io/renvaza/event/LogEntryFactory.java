/*
 * Turns the current row of a result set into one log entry.
 */
package io.renvaza.event;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface LogEntryFactory<T extends LogEntry> {
    T createLogEntry(ResultSet rs) throws SQLException;
}
