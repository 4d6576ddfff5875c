/*
 * Builds a message of type T from a slice of a byte array.
 */
package io.renvaza.qrpc;

public interface QRPCMessageFactory<T> {
    T createMessage(byte[] buffer, int offset, int length);
}
