package io.renvaza.rpc;

public class ServerConfig {
    private int mPort = 0;

    /** The port to bind; 0 takes a free one. */
    public int getPort() {
        return mPort;
    }
}
