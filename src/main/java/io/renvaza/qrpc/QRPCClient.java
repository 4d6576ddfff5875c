/*
 * Keeps one socket to a QRPC server and exchanges framed messages over it through QRPCMessage.
 * connect() must come before request(), and any I/O failure closes the socket, so the caller has
 * to connect again.
 */
package io.renvaza.qrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Sends requests to a QRPC server, one at a time, each waiting for its answer. */
public class QRPCClient {
    private final String mAddress;
    private final int mPort;
    private Socket mSocket;
    private DataInputStream mInput;
    private DataOutputStream mOutput;

    public QRPCClient(String address, int port) {
        mAddress = address;
        mPort = port;
    }

    public synchronized void connect() throws IOException {
        if (mSocket != null) {
            return;
        }
        Socket socket = new Socket(mAddress, mPort);
        mInput = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Set last, so the client counts as connected only once both streams exist.
        mSocket = socket;
    }

    /** Sends the request and returns its answer: a QRPCResult or a QRPCError. */
    public synchronized QRPCMessage request(QRPCMessage request) throws IOException {
        if (mSocket == null) {
            throw new IOException("Not connected to " + mAddress + ":" + mPort);
        }
        try {
            QRPCMessage.write(mOutput, request);
            // The answer starts with a type int. A result then carries one byte, nonzero for true;
            // an error carries an int code followed by its UTF-8 message as the rest of the
            // buffer.
            ByteBuffer answer = QRPCMessage.read(mInput);
            if (answer.getInt() == QRPCResult.TYPE) {
                return new QRPCResult(request, answer.get() != 0);
            }
            int code = answer.getInt();
            return new QRPCError(request, code, StandardCharsets.UTF_8.decode(answer).toString());
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Can be called repeatedly; an error on close is ignored, and the client always ends up
     * disconnected.
     */
    public synchronized void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
            mSocket = null;
        }
    }
}
