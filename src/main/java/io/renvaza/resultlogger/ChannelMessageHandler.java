/*
 * Receives channel messages of type -6 that carry QEventResult items and passes each one to the
 * application's result logger. If no logger is available, it replies with a QRPCError instead.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEventResult;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessageFactory;
import io.renvaza.qrpc.QRPCMessageHandler;
import io.renvaza.qrpc.QRPCServerSession;
import io.renvaza.rpc.Session;

public class ChannelMessageHandler implements QRPCMessageHandler<QChannelMessage<QEventResult>> {
    private final ResultLoggerApp mApplication;
    /**
     * Method reference handed to every QChannelMessage built in createMessage, so the items it
     * parses are created as QEventResult objects.
     */
    private final QRPCMessageFactory<QEventResult> mMessageFactory = QEventResult::new;
    public ChannelMessageHandler(ResultLoggerApp app) {
        mApplication = app;
    }

    @Override
    public Integer getMessageType() {
        return -6;
    }

    @Override
    public QChannelMessage<QEventResult> createMessage(byte[] buffer, int offset, int length) {
        return new QChannelMessage<QEventResult>(buffer, offset, length, mMessageFactory);
    }

    @Override
    public void handleMessage(Session session, QChannelMessage<QEventResult> message) {
        ResultLogger logger = mApplication.getResultLogger();
        // A null logger means no one can take the message, so the sender gets error code 1 tied to
        // this message instead of silence.
        if (logger != null) {
            logger.onMessage((QRPCServerSession)session, message);
        }
        else {
            session.send(new QRPCError(message, 1));
        }
    }
}
