/*
 * Loads an application's JSON configuration into a class the caller chooses and creates the node
 * client from the server host and port it names. init() must run before getConfiguration() or
 * getNodeClient() return anything but null. Subclasses pick the client type and can change the
 * file name by overriding getApplicationName.
 */
package io.renvaza.node;

import io.renvaza.os.Handler;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An application that runs as a node: init() reads its configuration from
 * getApplicationName() + ".json" in the working folder and makes its node client.
 */
public abstract class NodeApplication<C extends NodeApplication.Configuration, N extends NodeClient> {
    /** The node server's host and port; subclasses add the application's own settings. */
    public static class Configuration {
        /**
         * These defaults apply when the file leaves a key out; a missing serverPort stays 0.
         */
        @SerializedName("serverHost") private String mServerHost = "localhost";
        @SerializedName("serverPort") private int mServerPort;

        public String getServerHost() {
            return mServerHost;
        }

        public int getServerPort() {
            return mServerPort;
        }
    }

    private final Class<C> mConfigClass;
    private C mConfiguration;
    private N mNodeClient;

    public NodeApplication(Class<C> configClass) {
        mConfigClass = configClass;
    }

    protected abstract N createNodeClient(String serverHost, int serverPort);

    public void init() {
        // The path is relative to the working folder, so ExampleResultLogger reads
        // ExampleResultLogger.json; an unreadable file fails init with an UncheckedIOException.
        try (Reader reader = Files.newBufferedReader(Paths.get(getApplicationName() + ".json"))) {
            mConfiguration = new Gson().fromJson(reader, mConfigClass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mNodeClient = createNodeClient(mConfiguration.getServerHost(), mConfiguration.getServerPort());
    }

    public String getApplicationName() {
        return getClass().getSimpleName();
    }

    /**
     * Always the shared main handler, so every application posts to the same thread.
     */
    public final Handler getHandler() {
        return Handler.getMainHandler();
    }

    public final C getConfiguration() {
        return mConfiguration;
    }

    public final N getNodeClient() {
        return mNodeClient;
    }
}
