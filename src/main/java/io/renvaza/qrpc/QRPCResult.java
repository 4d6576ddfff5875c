package io.renvaza.qrpc;

import java.nio.ByteBuffer;

/** The answer to a request that was taken: its result. */
public class QRPCResult extends QRPCMessage {
    static final int TYPE = -2;

    private final boolean mResult;

    public QRPCResult(QRPCMessage request, boolean result) {
        super(TYPE);
        mResult = result;
    }

    public boolean getResult() {
        return mResult;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(new byte[] {(byte)(mResult ? 1 : 0)});
    }
}
