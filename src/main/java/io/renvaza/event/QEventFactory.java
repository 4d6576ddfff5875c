package io.renvaza.event;

import io.renvaza.qrpc.QRPCMessageFactory;

/** Reads events back from their bytes; the application's own decides which types are Commands. */
public interface QEventFactory extends QRPCMessageFactory<QEvent> {
}
