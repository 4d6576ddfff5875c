/*
 * An error answer carries a code and a text; its body is the code (int) followed by the text's
 * UTF-8 bytes with no length, so a reader takes the text to the end of the frame.
 */
package io.renvaza.qrpc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The answer to a request that was refused: an error code and a text. */
public class QRPCError extends QRPCMessage {
    static final int TYPE = -3;

    private final int mCode;
    private final String mText;

    public QRPCError(QRPCMessage request, int code) {
        this(request, code, "");
    }

    public QRPCError(QRPCMessage request, int code, String text) {
        super(TYPE);
        mCode = code;
        mText = text;
    }

    public int getCode() {
        return mCode;
    }

    public String getText() {
        return mText;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        // The body length counts UTF-8 bytes, so a non-ASCII text takes more bytes than it has
        // chars.
        byte[] text = mText.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + text.length).putInt(mCode).put(text).flip();
    }
}
