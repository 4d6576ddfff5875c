package io.renvaza.stubs;

import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEvent;
import io.renvaza.event.QEventResult;
import io.renvaza.qrpc.QRPCClient;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessage;
import io.renvaza.qrpc.QRPCMessageHandler;
import io.renvaza.qrpc.QRPCResult;
import io.renvaza.qrpc.QRPCServer;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.Session;

import java.io.IOException;

/**
 * Stand-in for a processor, another program of the system.
 * Send side: sends one -6 channel message of results to a result logger and prints the answer:
 *   Processor send HOST PORT DESTINATION_ID FIRST_RESULT_ID FIRST_EVENT_ID TYPE:TIME...
 * Listen side: a peer that takes dispatched results and prints each one it accepts:
 *   Processor listen PORT
 * For -7 it expects consecutive result ids from 1 and answers anything else with error 3 and the
 * id it expects; for -8 it expects consecutive event ids from 1, acknowledges repeats and answers
 * a gap with error 3.
 */
public class Processor {
    public static void main(String[] args) throws IOException {
        if (args[0].equals("send")) {
            System.out.println(send(args));
        } else {
            System.out.println("Listening on port " + new Peer().start(Integer.parseInt(args[1])));
        }
    }

    /** Sends the message that the command line describes and returns the answer. */
    public static String send(String... args) throws IOException {
        QChannelMessage<QEventResult> message = new QChannelMessage<>(-6);
        message.setDestinationId(Integer.parseInt(args[3]));
        message.setEventId(Long.parseLong(args[4]));
        long eventId = Long.parseLong(args[5]);
        for (int i = 6; i < args.length; i++) {
            String[] item = args[i].split(":");
            message.add(new QEventResult(eventId++,
                    new QEvent(Integer.parseInt(item[0]), Long.parseLong(item[1]))), true);
        }
        QRPCClient client = new QRPCClient(args[1], Integer.parseInt(args[2]));
        client.connect();
        QRPCMessage answer = client.request(message);
        client.close();
        if (answer instanceof QRPCResult) {
            return "ok";
        }
        QRPCError error = (QRPCError)answer;
        return "error " + error.getCode() + (error.getCode() == 3 ? ", expected event id " + error.getText() : "");
    }

    /** The listen side: it keeps the id that it expects next for -7 and for -8. */
    public static class Peer {
        public int start(int port) {
            QRPCServer server = new QRPCServer(new ServerConfig(port));
            server.addMessageHandler(new Channel(-7));
            server.addMessageHandler(new Channel(-8));
            server.start();
            return server.getPort();
        }

        private class Channel implements QRPCMessageHandler<QChannelMessage<QEvent>> {
            private final int mType;
            private long mNextId = 1;

            Channel(int type) {
                mType = type;
            }

            @Override
            public Integer getMessageType() {
                return mType;
            }

            @Override
            public QChannelMessage<QEvent> createMessage(byte[] buffer, int offset, int length) {
                return new QChannelMessage<>(buffer, offset, length, QEvent::new);
            }

            @Override
            public void handleMessage(Session session, QChannelMessage<QEvent> message) {
                long id = message.getEventId();
                if (id > mNextId || (mType == -7 && id < mNextId)) {
                    session.send(new QRPCError(message, 3, String.valueOf(mNextId)));
                    return;
                }
                for (QEvent event : message) {
                    if (id++ == mNextId) {
                        mNextId++;
                        System.out.println(mType + " " + message.getSourceId() + "->" + message.getDestinationId()
                                + " id " + (id - 1) + " type " + event.getType() + " time " + event.getTime());
                    }
                }
                session.send(new QRPCResult(message, true));
            }
        }
    }
}
