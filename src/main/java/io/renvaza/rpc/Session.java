package io.renvaza.rpc;

import io.renvaza.qrpc.QRPCMessage;

/** One connection of a server: it sends the answers to the requests read on it. */
public interface Session {
    void send(QRPCMessage message);
}
