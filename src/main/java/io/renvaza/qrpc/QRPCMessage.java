package io.renvaza.qrpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A message of the QRPC protocol. On the wire a message is a frame:
 * its length (int, the bytes that follow), its type (int), then its body.
 */
public abstract class QRPCMessage {
    private final int mMessageType;

    protected QRPCMessage(int messageType) {
        mMessageType = messageType;
    }

    public final int getMessageType() {
        return mMessageType;
    }

    /** The body, as the handler of this type reads it back. */
    public abstract ByteBuffer toByteBuffer();

    static void write(DataOutputStream out, QRPCMessage message) throws IOException {
        ByteBuffer body = message.toByteBuffer();
        out.writeInt(4 + body.remaining());
        out.writeInt(message.getMessageType());
        out.write(body.array(), body.arrayOffset() + body.position(), body.remaining());
        out.flush();
    }

    /** Reads one frame: its type, then its body. */
    static ByteBuffer read(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return ByteBuffer.wrap(frame);
    }
}
