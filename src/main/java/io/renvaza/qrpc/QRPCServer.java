/*
 * Listens for QRPC connections and starts one QRPCServerSession thread for each, all sharing one
 * map from message type to handler. Handlers are registered with addMessageHandler and looked up
 * by the sessions per frame. start binds the socket and then runs the accept loop on its own
 * thread.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.ServerConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/** Serves QRPC requests: one QRPCServerSession a connection, each message to the handler of its type. */
public class QRPCServer {
    private final ServerConfig mConfig;
    private final Map<Integer, QRPCMessageHandler<?>> mHandlers = new HashMap<>();
    private ServerSocket mServerSocket;

    public QRPCServer(ServerConfig config) {
        mConfig = config;
    }

    public void addMessageHandler(QRPCMessageHandler<?> handler) {
        // A second handler with the same type replaces the first.
        mHandlers.put(handler.getMessageType(), handler);
    }

    public void start() {
        try {
            mServerSocket = new ServerSocket(mConfig.getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Thread(() -> {
            while (true) {
                try {
                    new QRPCServerSession(mServerSocket.accept(), mHandlers).start();
                } catch (IOException e) {
                    // An IOException from accept, as when the server socket is closed, ends the
                    // accept loop for good.
                    return;
                }
            }
        }, "qrpc-server").start();
    }

    /**
     * Valid only after start has bound the socket; with port 0 this gives the port actually taken.
     */
    public int getPort() {
        return mServerSocket.getLocalPort();
    }
}
