/*
 * Pairs a result event with its event id and renders it as a row of a MySQL log table with event
 * id, time, type and binary data columns.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.LogEntry;
import io.renvaza.event.QEvent;
import io.renvaza.util.Hex;

import java.nio.ByteBuffer;

public class ResultLogEntry extends LogEntry {
    private long mEventId;
    private QEvent mResult;

    public final long getEventId() {
        return mEventId;
    }

    final void setEventId(long eventId) {
        mEventId = eventId;
    }

    public final QEvent getResult() {
        return mResult;
    }

    final void setResult(QEvent result) {
        mResult = result;
    }

    /**
     * getColumnNames and getColumnValues list these same four columns in the same order.
     */
    @Override public String getColumnDefinition() {
        return "`event_id` bigint(20),"
                + "`time` bigint(20),"
                + "`type` int(11),"
                + "`data` longblob";
    }

    @Override public String getColumnNames() {
        return "`event_id`,`time`,`type`,`data`";
    }

    /**
     * Needs a result set first; the data column is written as a 0x hex literal of the result's
     * serialized bytes.
     */
    @Override public String getColumnValues() {
        ByteBuffer data = mResult.toByteBuffer();
        return new StringBuilder().append(mEventId).append(",")
                .append(mResult.getTime()).append(",")
                .append(mResult.getType()).append(",")
                .append("0x").append(Hex.encodeHexString(data))
                .toString();
    }
}
