package io.renvaza.rpc;

public class ServerConfig {
    private final int mPort;

    public ServerConfig() {
        this(0);
    }

    /** The port to bind; 0 takes a free one. */
    public ServerConfig(int port) {
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }
}
