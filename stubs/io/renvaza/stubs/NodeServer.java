package io.renvaza.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the node server, another program of the system: it registers nodes, giving each
 * region/name indexes from 0, and serves config entries from a properties file, in the line
 * protocol of io.renvaza.node.NodeClient.
 * Usage: NodeServer [port, default 7100] [entries file, default stubs/node-config.properties]
 */
public class NodeServer {
    private final Properties mEntries;
    private final Map<String, Integer> mNextIndexes = new HashMap<>();
    private final Map<String, Integer> mPorts = new HashMap<>();

    public NodeServer(Properties entries) {
        mEntries = entries;
    }

    public static void main(String[] args) throws IOException {
        Properties entries = new Properties();
        try (FileReader reader = new FileReader(args.length > 1 ? args[1] : "stubs/node-config.properties")) {
            entries.load(reader);
        }
        int port = new NodeServer(entries).start(args.length > 0 ? Integer.parseInt(args[0]) : 7100);
        System.out.println("Node server listening on port " + port);
    }

    /** Serves on the port (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.split(" ");
                if (words[0].equals("REGISTER")) {
                    String fullName = register(words[1] + "/" + words[2], Integer.parseInt(words[4]));
                    System.out.println("Registered " + fullName + " at " + words[3] + ":" + words[4]);
                    out.println("OK " + fullName.substring(fullName.lastIndexOf('/') + 1));
                } else {
                    String value = mEntries.getProperty(words[1]);
                    out.println(value == null ? "NONE" : "OK " + value);
                }
            }
        } catch (IOException e) {
            // the node closed the connection
        }
    }

    /** Gives the node the next index of its region/name and returns its full name. */
    private synchronized String register(String name, int port) {
        int index = mNextIndexes.getOrDefault(name, 0);
        mNextIndexes.put(name, index + 1);
        mPorts.put(name + "/" + index, port);
        return name + "/" + index;
    }

    /** The port that the node of that full name registered, or null. */
    public synchronized Integer getPort(String fullName) {
        return mPorts.get(fullName);
    }
}
