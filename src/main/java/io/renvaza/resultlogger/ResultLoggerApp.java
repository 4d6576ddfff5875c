/*
 * Abstract base for a node that takes an ordered stream of result log entries, checks that their
 * ids follow on without gaps, saves periodic snapshots to MySQL and passes each result on to
 * dispatchers. init() starts an RPC server, builds the main node on that server's port and runs a
 * chain of init tasks. The ResultLogger is created and the initialized flag set only after that
 * chain succeeds. Filters and dispatchers are both keyed by remote processor id. A filter
 * dispatcher receives results only once both it and its matching filter have been added, while a
 * direct dispatcher receives them as soon as it is added.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.Command;
import io.renvaza.event.QEvent;
import io.renvaza.event.QEventFactory;
import io.renvaza.event.SavingSnapshot;
import io.renvaza.event.SnapshotAccessor;
import io.renvaza.node.InitializeNodeTask;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeApplication;
import io.renvaza.node.NodeClient;
import io.renvaza.node.NodeInfo;
import io.renvaza.node.RegisterNodeTask;
import io.renvaza.node.RequireConfigEntriesTask;
import io.renvaza.os.ControlFlow;
import io.renvaza.qrpc.QRPCServer;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.util.Bundle;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.DisconnectingFromMySQL;
import io.renvaza.util.MySQLClient;
import io.renvaza.util.MySQLConfig;
import io.renvaza.util.SingletonLock;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResultLoggerApp <C extends NodeApplication.Configuration>
    extends NodeApplication<C, NodeClient>
{
    private static final Logger log = LoggerFactory.getLogger(ResultLoggerApp.class);

    /**
     * Gates the info logs written when a dispatcher is first seen.
     */
    static final boolean DEBUG = true;

    /**
     * Set in onRegistered from createProcessorId(), which the process exits on unless it is within
     * 0 to 4095.
     */
    private int mProcessorId;

    private MySQLConfig mLogDbConfig;
    private ResultLogger mResultLogger;

    /**
     * Filters by remote processor id; mResultDispatchers holds every known dispatcher and
     * mActiveDispatchers only those that onResult feeds.
     */
    private final Map<Integer, ResultFilter> mResultFilters = new HashMap<>();
    private final DispatcherSet mResultDispatchers = new DispatcherSet();
    private final DispatcherSet mActiveDispatchers = new DispatcherSet();

    /**
     * Id the next entry must carry; onResult exits the process on any other id and adds one per
     * accepted entry.
     */
    private long mNextResultId = 1;
    private long mLastEventId = 0;

    private boolean mInitialized = false;
    /**
     * Set while a snapshot save is running so a second save due in that time is skipped, not
     * overlapped.
     */
    private boolean mSavingSnapshot = false;

    protected abstract LocalNode getMainNode();
    protected abstract LocalNode createMainNode(int port);
    protected abstract int createProcessorId();

    protected abstract String getLogDbName();
    protected abstract String getLogTableName();

    protected abstract String getSnapshotTableName();
    protected abstract int getSnapshotInterval();

    protected abstract void onCommand(ResultLogEntry resultEntry);

    protected abstract QEventFactory getEventFactory();

    public ResultLoggerApp(Class<C> configClass)
    {
        super(configClass);
    }

    protected void onRestoreInstanceState(Bundle state)
        throws Throwable
    {

    }

    protected void onSaveInstanceState(Bundle state)
    {

    }

    public final int getProcessorId()
    {
        return mProcessorId;
    }

    final MySQLConfig getLogDbConfig()
    {
        return mLogDbConfig;
    }

    final ResultLogger getResultLogger()
    {
        return mResultLogger;
    }

    final long getNextResultId()
    {
        return mNextResultId;
    }

    final void setNextResultId(long id)
    {
        mNextResultId = id;
    }

    final long getLastEventId()
    {
        return mLastEventId;
    }

    final void setLastEventId(long eventId)
    {
        mLastEventId = eventId;
    }

    public boolean containsResultFilter(int processorId)
    {
        return mResultFilters.containsKey(processorId);
    }

    public final Collection<ResultFilter> getAllResultFilters()
    {
        return mResultFilters.values();
    }

    public final void addResultFilter(ResultFilter filter)
    {
        int id = filter.getRemoteProcessorId();
        // A second filter for the same processor id is ignored, so the first one added stays.
        if(mResultFilters.containsKey(id)) {
            return;
        }
        mResultFilters.put(id, filter);
        // If the dispatcher arrived first, it now has both halves and starts receiving results.
        if(mResultDispatchers.containsFilterDispatcher(id)) {
            FilterDispatcher dispatcher = mResultDispatchers.getFilterDispatcher(id);
            dispatcher.setFilter(filter);
            mActiveDispatchers.add(dispatcher);
        }
    }

    public final void addFilterDispatcher(int processorId, NodeInfo remoteNode)
    {
        FilterDispatcher dispatcher = mResultDispatchers.getFilterDispatcher(processorId);
        // A known dispatcher only gets its remote node replaced; it is not re-added or
        // re-activated.
        if(null != dispatcher) {
            dispatcher.setRemoteNode(remoteNode);
            return;
        }
        if(DEBUG) {
            log.info("[FD-{}] is found", processorId);
        }
        dispatcher = new FilterDispatcher(
            this, processorId, remoteNode);
        mResultDispatchers.add(dispatcher);
        // If the filter arrived first, the new dispatcher is activated at once; otherwise
        // addResultFilter activates it later.
        if(mResultFilters.containsKey(processorId)) {
            dispatcher.setFilter(mResultFilters.get(processorId));
            mActiveDispatchers.add(dispatcher);
        }
    }

    public final void addDirectDispatcher(int processorId, NodeInfo remoteNode)
    {
        // Direct dispatchers are looked up by both processor id and remote node, so one processor
        // id can have several.
        DirectDispatcher dispatcher = mResultDispatchers.getDirectDispatcher(
            processorId, remoteNode);
        if(null != dispatcher) {
            dispatcher.setRemoteNode(remoteNode);
            return;
        }
        if(DEBUG) {
            log.info("[DD-{}:{}] is found",
                remoteNode.getName(), remoteNode.getIndex());
        }
        dispatcher = new DirectDispatcher(this, processorId, remoteNode);
        mResultDispatchers.add(dispatcher);
        mActiveDispatchers.add(dispatcher);
    }

    protected void onInitFlowCreated(ControlFlow flow, LocalNode mainNode)
    {
        // No OP
    }

    @Override
    public void init()
    {
        new SingletonLock(getApplicationName() + ".lock").lock();

        super.init();

        QRPCServer server = new QRPCServer(new ServerConfig());
        server.addMessageHandler(new ChannelMessageHandler(this));
        server.start();

        // The node is created after server.start() so it can carry the server's port.
        LocalNode node = createMainNode(server.getPort());

        // Blocks run in the order listed, and the log database name is added to the required
        // config keys so onRequiredConfigEntriesLoaded can read its settings.
        ControlFlow initFlow = new ControlFlow()
            .__block(new InitializeNodeTask(this, node))
            .__block(new RegisterNodeTask(this, node))
            .__block(new RequireConfigEntriesTask(this, node, keys -> {
                keys.add(getLogDbName());
            }))
            .__block(new InitLogReaderTask(this))
            .__block(new LoadSnapshotTask(this))
            .__block(new LoadLogEntriesTask(this));

        // Hook for subclasses to change the flow before it executes.
        onInitFlowCreated(initFlow, node);

        initFlow.execute((context, error) -> {
            // Any failure in the chain ends the process with -1, so mResultLogger and mInitialized
            // are set only on success.
            if(error != null) {
                log.error("Failed to initialize", error);
                System.exit(-1);
            }
            mResultLogger = new ResultLogger(this);

            mInitialized = true;
        });
    }

    protected NodeClient createNodeClient(String serverHost, int serverPort)
    {
        return new NodeClient(serverHost, serverPort);
    }

    protected abstract class ResultLoggerNode extends LocalNode
    {
        public ResultLoggerNode(String region, String name, int port)
        {
            super(region, name, port);
        }

        protected void onRegistered()
        {
            mProcessorId = createProcessorId();
            // For example, 4096 or -1 is rejected and the process exits.
            if(mProcessorId < 0 || mProcessorId >= 4096) {
                log.error("The processor id must be in the range [0, {})",
                    4096);
                System.exit(-1);
            }
        }

        protected void onRequiredConfigEntriesLoaded(Map<String, String> configEntries)
        {
            String json = configEntries.get(getLogDbName());
            // Only the first configuration loaded is kept; later loads leave mLogDbConfig as it
            // is.
            if(json != null && mLogDbConfig == null) {
                mLogDbConfig = MySQLConfig.parseJSON(json);
                log.info("Loaded log database configuration on '{}'",
                    mLogDbConfig.getHost());
            }
        }
    }

    private void saveSnapshot(long resultId, long time)
    {
        // Snapshots requested before init finishes, or while another save is running, are dropped.
        if(!mInitialized || mSavingSnapshot) {
            return;
        }
        Bundle state = new Bundle();
        onSaveInstanceState(state);

        // A fresh client is made for each snapshot; the finally block disconnects it whether
        // saving succeeds or not.
        MySQLClient mysql = new MySQLClient(mLogDbConfig);
        SnapshotAccessor accessor = new SnapshotAccessor(mysql, getSnapshotTableName());

        mSavingSnapshot = true;
        new ControlFlow()
            .__block(new ConnectingToMySQL(accessor.getMySQL()))
            .__block(new SavingSnapshot(accessor, state, resultId, time))
            .__finally(new DisconnectingFromMySQL(accessor.getMySQL()))
            .execute((context, error) -> {
                // Cleared on success and on error, so a failed save does not block later ones.
                mSavingSnapshot = false;
            });
    }

    final void onResult(ResultLogEntry resultEntry)
    {
        // For example, with mNextResultId at 5, an entry with id 6 or 5 stops the process.
        if(resultEntry.getId() != mNextResultId) {
            log.error("Invalid result [{}], expect [{}]",
                resultEntry.getId(), mNextResultId);
            System.exit(-1);
        }

        mNextResultId += 1;

        mLastEventId = resultEntry.getEventId();

        QEvent result = resultEntry.getResult();

        // Type -1 results at multiples of the snapshot interval trigger a snapshot
        if(result.getType().intValue() == -1 &&
            (result.getTime() % getSnapshotInterval()) == 0)
        {
            saveSnapshot(resultEntry.getId(), result.getTime());
        }

        // Commands go to the subclass first and are still dispatched below like any other result.
        if(result instanceof Command) {
            onCommand(resultEntry);
        }

        // Only active dispatchers receive the entry; a filter dispatcher without its filter gets
        // nothing.
        for(ResultDispatcher dispatcher : mActiveDispatchers.items()) {
            dispatcher.onResult(resultEntry);
        }
    }
}
