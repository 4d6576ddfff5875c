/*
 * Turns the current row of a result-log query into a ResultLogEntry by reading its id and event_id
 * columns and decoding the whole data byte array into a result message through the shared event
 * factory.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.LogEntryFactory;
import io.renvaza.event.QEventFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultLogEntryFactory implements LogEntryFactory<ResultLogEntry> {
    private final QEventFactory mEventFactory;

    public ResultLogEntryFactory(QEventFactory eventFactory) {
        mEventFactory = eventFactory;
    }

    @Override
    public ResultLogEntry createLogEntry(ResultSet rs) throws SQLException {
        ResultLogEntry entry = new ResultLogEntry();
        entry.setId(rs.getLong("id"));
        entry.setEventId(rs.getLong("event_id"));
        byte[] data = rs.getBytes("data");
        entry.setResult(mEventFactory.createMessage(data, 0, data.length));
        return entry;
    }
}
