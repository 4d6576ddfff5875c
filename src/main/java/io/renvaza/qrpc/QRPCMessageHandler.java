package io.renvaza.qrpc;

import io.renvaza.rpc.Session;

/** Reads the messages of one type on their connection's thread and handles them on the main thread. */
public interface QRPCMessageHandler<M> {
    Integer getMessageType();

    M createMessage(byte[] buffer, int offset, int length);

    void handleMessage(Session session, M message);
}
