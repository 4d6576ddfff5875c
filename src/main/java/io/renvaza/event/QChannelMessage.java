package io.renvaza.event;

import io.renvaza.qrpc.QRPCClient;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessage;
import io.renvaza.qrpc.QRPCMessageFactory;
import io.renvaza.qrpc.QRPCResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A QRPC message that carries a bounded number of items between processors. Its body: the type,
 * the source and destination processor ids (int), the event id of its first item (long), the item
 * count (int), then each item as its length (int) and its bytes.
 */
public class QChannelMessage<T extends QChannelMessage.Item> extends QRPCMessage implements Iterable<T> {
    /**
     * add() refuses items past this count unless forced, so a forced add can exceed it and a
     * received message may hold more.
     */
    public static final int MAX_ITEMS = 1000;

    /** What a channel message carries: it gives its bytes. */
    public interface Item {
        ByteBuffer toByteBuffer();
    }

    private final List<T> mItems = new ArrayList<>();
    private int mSourceId;
    private int mDestinationId;
    private long mEventId;

    public QChannelMessage(int messageType) {
        super(messageType);
    }

    public QChannelMessage(byte[] buffer, int offset, int length, QRPCMessageFactory<T> factory) {
        // The first int of the body is the message type, which must reach the super constructor;
        // the rest is read from offset + 4.
        this(ByteBuffer.wrap(buffer, offset, length).getInt());
        ByteBuffer data = ByteBuffer.wrap(buffer, offset + 4, length - 4);
        mSourceId = data.getInt();
        mDestinationId = data.getInt();
        mEventId = data.getLong();
        // A count of 0 or less gives a message with no items.
        for (int count = data.getInt(); count > 0; count--) {
            int itemLength = data.getInt();
            // The factory reads the item straight from the shared buffer at its own offset, not
            // through data.
            mItems.add(factory.createMessage(buffer, data.position(), itemLength));
            // The position is moved past the item by hand because the factory never advances data.
            data.position(data.position() + itemLength);
        }
    }

    public int getSourceId() {
        return mSourceId;
    }

    public void setSourceId(int sourceId) {
        mSourceId = sourceId;
    }

    public int getDestinationId() {
        return mDestinationId;
    }

    public void setDestinationId(int destinationId) {
        mDestinationId = destinationId;
    }

    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    /** Adds the item (when full, only if forced) and returns the room left: 0 when full. */
    public int add(T item, boolean force) {
        if (force || mItems.size() < MAX_ITEMS) {
            mItems.add(item);
        }
        // With forced adds past MAX_ITEMS this stays 0: 1002 items gives 0, not -2.
        return Math.max(0, MAX_ITEMS - mItems.size());
    }

    public int getItemCount() {
        return mItems.size();
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }

    /**
     * Sends the message and returns the Boolean of the peer's result; error 3 throws
     * an InvalidEventIdException with the id that the peer expects, another error an IOException.
     */
    public Object send(QRPCClient client) throws IOException, InvalidEventIdException {
        QRPCMessage answer = client.request(this);
        if (answer instanceof QRPCResult) {
            return ((QRPCResult)answer).getResult();
        }
        // Any answer that is not a QRPCResult is taken to be a QRPCError.
        QRPCError error = (QRPCError)answer;
        if (error.getCode() == 3) {
            // Error 3 carries the expected id as decimal text; text that is not a long makes
            // parseLong throw NumberFormatException.
            throw new InvalidEventIdException(Long.parseLong(error.getText()));
        }
        throw new IOException("QRPC error " + error.getCode() + " " + error.getText());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        List<ByteBuffer> items = new ArrayList<>();
        // 24 = type 4 + source 4 + destination 4 + event id 8 + count 4; each item adds a 4-byte
        // length. One 12-byte QEvent gives 24 + 4 + 12 = 40.
        int length = 24;
        for (T item : mItems) {
            // The item buffers are gathered first so the total length is known before allocating,
            // and remaining() is read before put consumes them.
            ByteBuffer data = item.toByteBuffer();
            items.add(data);
            length += 4 + data.remaining();
        }
        ByteBuffer body = ByteBuffer.allocate(length).putInt(getMessageType())
                .putInt(mSourceId).putInt(mDestinationId).putLong(mEventId).putInt(mItems.size());
        for (ByteBuffer data : items) {
            body.putInt(data.remaining()).put(data);
        }
        // Flipped so the reader gets bytes 0 up to the written length.
        return body.flip();
    }
}
