package io.renvaza.node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The client of the node server. Its protocol is a line a request, a line an answer:
 * "REGISTER region name address port" is answered "OK index";
 * "GET key" is answered "OK value", or "NONE" where the server has no such entry.
 */
public class NodeClient {
    private final String mHost;
    private final int mPort;
    private Socket mSocket;
    private BufferedReader mInput;
    private PrintWriter mOutput;

    public NodeClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public synchronized void connect() throws IOException {
        if (mSocket != null) {
            return;
        }
        Socket socket = new Socket(mHost, mPort);
        mInput = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        mOutput = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        mSocket = socket;
    }

    synchronized String getLocalAddress() {
        return mSocket.getLocalAddress().getHostAddress();
    }

    int register(NodeInfo node) throws IOException {
        return Integer.parseInt(request("REGISTER " + node.getRegion() + " " + node.getName() + " "
                + node.getAddress() + " " + node.getPort()));
    }

    /** The value of the entry, or null where the server has none. */
    String getConfigEntry(String key) throws IOException {
        return request("GET " + key);
    }

    private synchronized String request(String line) throws IOException {
        connect();
        String answer;
        try {
            mOutput.println(line);
            answer = mInput.readLine();
            if (answer == null || mOutput.checkError()) {
                throw new IOException("The node server closed the connection");
            }
        } catch (IOException e) {
            // the next request opens a new connection
            mSocket.close();
            mSocket = null;
            throw e;
        }
        return answer.startsWith("OK ") ? answer.substring(3) : null;
    }
}
