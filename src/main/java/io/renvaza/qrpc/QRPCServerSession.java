/*
 * Serves one accepted socket. Its thread reads length-prefixed frames, looks up the handler by
 * each frame's type, builds the message on this thread and posts the handling to the main handler.
 * Answers go back through send, which other threads may call. An unknown type or any read error
 * closes the socket and ends the thread.
 */
package io.renvaza.qrpc;

import io.renvaza.os.Handler;
import io.renvaza.rpc.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One connection to a QRPCServer: its messages are read on its own thread and handled on the main thread. */
public class QRPCServerSession extends Thread implements Session {
    private static final Logger log = LoggerFactory.getLogger(QRPCServerSession.class);

    private final Socket mSocket;
    private final Map<Integer, QRPCMessageHandler<?>> mHandlers;
    private final DataOutputStream mOutput;

    QRPCServerSession(Socket socket, Map<Integer, QRPCMessageHandler<?>> handlers) throws IOException {
        super("qrpc-session");
        mSocket = socket;
        mHandlers = handlers;
        mOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override
    public void run() {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()))) {
            while (true) {
                ByteBuffer frame = QRPCMessage.read(input);
                // Reading the type moves the position past it, so for a 9-byte frame the handler
                // gets offset 4 and length 5.
                int type = frame.getInt();
                QRPCMessageHandler<?> handler = mHandlers.get(type);
                if (handler == null) {
                    log.warn("No handler for message type {}", type);
                    break;
                }
                handle(handler, frame.array(), frame.position(), frame.remaining());
            }
        } catch (IOException e) {
            // the peer closed the connection
        }
        close();
    }

    /**
     * The type parameter ties the wildcard handler to its own message type, so createMessage's
     * result can be passed to handleMessage.
     */
    private <M> void handle(QRPCMessageHandler<M> handler, byte[] buffer, int offset, int length) {
        M message = handler.createMessage(buffer, offset, length);
        Handler.getMainHandler().post(() -> handler.handleMessage(this, message));
    }

    @Override
    public void send(QRPCMessage message) {
        // Locking the stream keeps two frames from interleaving on the wire.
        synchronized (mOutput) {
            try {
                QRPCMessage.write(mOutput, message);
            } catch (IOException e) {
                // Closing the socket also makes the reader thread's blocked read fail, which ends
                // run.
                close();
            }
        }
    }

    private void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
