/*
 * Sets up a result logger that splits events into Commands and plain events by their leading type
 * int, and keeps a running count of Commands that survives restarts through its saved state. The
 * JSON configuration supplies the processor id, table names, snapshot interval and optional peers.
 * After the log is loaded, the dispatchers are added on the main thread, and a filter peer also
 * gets a filter that forwards Commands only.
 */
package io.renvaza.example;

import io.renvaza.event.Command;
import io.renvaza.event.Event;
import io.renvaza.event.QEvent;
import io.renvaza.event.QEventFactory;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeApplication;
import io.renvaza.node.NodeInfo;
import io.renvaza.os.ControlFlow;
import io.renvaza.os.Task;
import io.renvaza.resultlogger.ResultFilter;
import io.renvaza.resultlogger.ResultLogEntry;
import io.renvaza.resultlogger.ResultLoggerApp;
import io.renvaza.util.Bundle;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A result logger that counts the Commands among its results. It reads ExampleResultLogger.json
 * from the working folder; where that names a direct or a filter peer, it dispatches to it.
 */
public class ExampleResultLogger extends ResultLoggerApp<ExampleResultLogger.Config> {
    private static final Logger log = LoggerFactory.getLogger(ExampleResultLogger.class);

    /** Results of this type are Commands; type -1 is the clock tick, the rest plain events. */
    public static final int COMMAND_TYPE = 1;

    /**
     * Reads the first four bytes of the event as a big-endian int, ByteBuffer's default order; a
     * value of 1 makes a Command, and anything else a QEvent.
     */
    private static final QEventFactory sEventFactory = (buffer, offset, length) ->
            ByteBuffer.wrap(buffer, offset, length).getInt() == COMMAND_TYPE
                    ? new Command(buffer, offset, length) : new QEvent(buffer, offset, length);

    /**
     * Gson builds this through its no-argument constructor, so keys missing from the file keep
     * these defaults; the processor id then is 0 and either peer is null.
     */
    public static class Config extends NodeApplication.Configuration {
        @SerializedName("processorId") private int mProcessorId;
        @SerializedName("logTable") private String mLogTable = "result_log";
        @SerializedName("snapshotTable") private String mSnapshotTable = "result_snapshot";
        @SerializedName("snapshotInterval") private int mSnapshotInterval = 60;
        @SerializedName("directPeer") private Peer mDirectPeer;
        @SerializedName("filterPeer") private Peer mFilterPeer;
    }

    /** A peer processor and the node that it listens on. */
    static class Peer {
        @SerializedName("processorId") private int mProcessorId;
        @SerializedName("node") private NodeInfo mNode;
    }

    private LocalNode mMainNode;
    /**
     * Raised on each onCommand and carried across restarts by onSaveInstanceState and
     * onRestoreInstanceState under command-count.
     */
    private long mCommandCount = 0;

    public ExampleResultLogger() {
        super(Config.class);
    }

    public static void main(String[] args) {
        new ExampleResultLogger().init();
    }

    @Override
    protected LocalNode getMainNode() {
        return mMainNode;
    }

    @Override
    protected LocalNode createMainNode(int port) {
        // Kept so getMainNode can return this node later; until createMainNode runs, getMainNode
        // returns null.
        mMainNode = new ResultLoggerNode("local", "result-logger", port) {
        };
        return mMainNode;
    }

    @Override
    protected int createProcessorId() {
        return getConfiguration().mProcessorId;
    }

    @Override
    protected String getLogDbName() {
        return "log-db";
    }

    @Override
    protected String getLogTableName() {
        return getConfiguration().mLogTable;
    }

    @Override
    protected String getSnapshotTableName() {
        return getConfiguration().mSnapshotTable;
    }

    @Override
    protected int getSnapshotInterval() {
        return getConfiguration().mSnapshotInterval;
    }

    @Override
    protected QEventFactory getEventFactory() {
        return sEventFactory;
    }

    @Override
    protected void onCommand(ResultLogEntry resultEntry) {
        mCommandCount += 1;
        log.info("Command at result [{}] of event [{}]: ({}) commands", resultEntry.getId(),
                resultEntry.getEventId(), mCommandCount);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The key must match the one that onRestoreInstanceState reads.
        state.putObject("command-count", mCommandCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        mCommandCount = state.getLong("command-count");
        log.info("Restored ({}) commands", mCommandCount);
    }

    /** Once the log is loaded, adds the dispatchers to the peers that the configuration names. */
    @Override
    protected void onInitFlowCreated(ControlFlow flow, LocalNode mainNode) {
        Config config = getConfiguration();
        // The block finishes only from the posted runnable, so the flow waits until the
        // dispatchers and the filter have been added on the main thread.
        flow.__block(new Task() {
            @Override
            protected void doExecute() {
                getHandler().post(() -> {
                    if (config.mDirectPeer != null) {
                        addDirectDispatcher(config.mDirectPeer.mProcessorId, config.mDirectPeer.mNode);
                    }
                    if (config.mFilterPeer != null) {
                        addFilterDispatcher(config.mFilterPeer.mProcessorId, config.mFilterPeer.mNode);
                        // The filter is made for the filter peer's processor id, the same one that
                        // addFilterDispatcher was given.
                        addResultFilter(new CommandFilter(config.mFilterPeer.mProcessorId));
                    }
                    finish();
                });
            }
        });
    }

    /** Passes on only the Commands, as consecutive events from 1. */
    private class CommandFilter extends ResultFilter<ExampleResultLogger> {
        CommandFilter(int processorId) {
            super(ExampleResultLogger.this, processorId, 0, 0);
        }

        @Override
        protected boolean acceptsResult(Event result) {
            // Commands are recognized by class, so this depends on sEventFactory having built them
            // as Command.
            return result instanceof Command;
        }

        /**
         * Nothing further is done after a dispatch.
         */
        @Override
        protected void onDispatched() {
        }
    }
}
