package io.renvaza.event;

import java.nio.ByteBuffer;

/** An event: its type and time. In bytes: the type (int), then the time (long). */
public class QEvent implements Event, QChannelMessage.Item {
    private final int mType;
    private final long mTime;

    public QEvent(int type, long time) {
        mType = type;
        mTime = time;
    }

    /**
     * Reads 12 bytes, the type then the time; any bytes past the 12th are ignored.
     */
    public QEvent(byte[] buffer, int offset, int length) {
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
        mType = data.getInt();
        mTime = data.getLong();
    }

    @Override
    public Integer getType() {
        return mType;
    }

    @Override
    public long getTime() {
        return mTime;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        // 12 = type 4 + time 8.
        return ByteBuffer.allocate(12).putInt(mType).putLong(mTime).flip();
    }
}
