package io.renvaza.event;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One result as a processor sends it: the id of the event that it answers, and the result event.
 * In bytes: the event id (long), then the bytes of the result event.
 */
public class QEventResult implements QChannelMessage.Item {
    private final long mEventId;
    private final byte[] mResult;

    public QEventResult(long eventId, QEvent result) {
        mEventId = eventId;
        ByteBuffer data = result.toByteBuffer();
        // Only the readable bytes, position to limit, are copied from the array that backs the
        // buffer.
        mResult = Arrays.copyOfRange(data.array(), data.position(), data.limit());
    }

    public QEventResult(byte[] buffer, int offset, int length) {
        mEventId = ByteBuffer.wrap(buffer, offset, 8).getLong();
        // The length includes the 8 bytes of the id, so the result event is length - 8 bytes.
        mResult = Arrays.copyOfRange(buffer, offset + 8, offset + length);
    }

    public long getEventId() {
        return mEventId;
    }

    public QEvent getResult(QEventFactory factory) {
        // The result bytes start at 0 and fill the array.
        return factory.createMessage(mResult, 0, mResult.length);
    }

    @Override
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.allocate(8 + mResult.length).putLong(mEventId).put(mResult).flip();
    }
}
