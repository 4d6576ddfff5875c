/*
 * Base for a dispatcher bound to one remote processor: it owns a log reader over the result log
 * table and an RPC client to the remote node, and subclasses take entries through onResult. A node
 * change is staged rather than applied: setRemoteNode records a differing node as pending, and the
 * next getRpcClient call makes it current, closes any old client and opens a new one.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.LogReader;
import io.renvaza.node.NodeInfo;
import io.renvaza.qrpc.QRPCClient;
import io.renvaza.util.MySQLClient;

abstract class ResultDispatcher {
    protected final ResultLoggerApp mApplication;
    protected final int mRemoteProcessorId;
    protected final LogReader<ResultLogEntry> mLogReader;
    private QRPCClient mRpcClient;
    private NodeInfo mRemoteNode;
    private NodeInfo mNewRemoteNode;

    protected boolean mInitialized = false;
    protected boolean mRecovering = false;
    protected boolean mDispatching = false;
    protected boolean mLoading = false;

    ResultDispatcher(ResultLoggerApp application, int processorId, NodeInfo node) {
        mApplication = application;
        mRemoteProcessorId = processorId;
        mLogReader = new LogReader<>(new MySQLClient(application.getLogDbConfig()),
                new ResultLogTable(application.getLogTableName()),
                new ResultLogEntryFactory(application.getEventFactory()));
        // The node only becomes pending here, so mRemoteNode and mRpcClient stay null until the
        // first getRpcClient call; node must be non-null because equals is called on it.
        setRemoteNode(node);
    }

    abstract void onResult(ResultLogEntry result);

    final int getRemoteProcessorId() {
        return mRemoteProcessorId;
    }

    final NodeInfo getRemoteNode() {
        return mRemoteNode;
    }

    final void setRemoteNode(NodeInfo node) {
        // An equal node leaves things as they are, so no reconnect happens; a later differing node
        // replaces an earlier pending one.
        if (!node.equals(mRemoteNode)) {
            mNewRemoteNode = node;
        }
    }

    final QRPCClient getRpcClient() {
        if (mNewRemoteNode != null) {
            mRemoteNode = mNewRemoteNode;
            mNewRemoteNode = null;
            if (mRpcClient != null) {
                mRpcClient.close();
            }
            mRpcClient = new QRPCClient(mRemoteNode.getAddress(), mRemoteNode.getPort());
        }
        return mRpcClient;
    }
}
