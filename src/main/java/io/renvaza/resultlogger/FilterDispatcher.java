/*
 * Feeds local results into a ResultFilter and sends the messages the filter produces to a remote
 * processor over RPC. When the filter fills up, it switches to recovery: live results are queued
 * in mResults, capped at BUFFER_SIZE with the oldest dropped. Once the filter is drained, batches
 * are loaded from the MySQL log starting at the filter's next result id, until the loaded ids
 * reach the head of the queue. The queue is then replayed and live mode resumes. Dispatching sends
 * one message at a time through the application handler and retries it every 2 seconds on failure.
 * Results arriving before setFilter are discarded.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.EventIdUtils;
import io.renvaza.event.LoadingLog;
import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEvent;
import io.renvaza.node.NodeInfo;
import io.renvaza.os.AsyncTask;
import io.renvaza.os.ControlFlow;
import io.renvaza.qrpc.QRPCClient;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.DisconnectingFromMySQL;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FilterDispatcher<T extends ResultLoggerApp> extends ResultDispatcher {
    private static final Logger log = LoggerFactory.getLogger(FilterDispatcher.class);
    private static final int BUFFER_SIZE = 10000;
    private static final int LOAD_LIMIT = BUFFER_SIZE;

    private final Queue<ResultLogEntry> mResults = new LinkedList<>();
    private ResultFilter<T> mFilter;

    FilterDispatcher(T application, int remoteProcessorId, NodeInfo remoteNode) {
        super(application, remoteProcessorId, remoteNode);
    }

    /**
     * Only the first call installs a filter. It then enters recovery, so the filter is first fed
     * from the log rather than from live results.
     */
    final void setFilter(ResultFilter<T> filter) {
        if (mFilter == null) {
            mFilter = filter;
            startRecovering();
        }
    }

    @Override
    final void onResult(ResultLogEntry result) {
        if (mFilter == null) {
            return; // no one is interested
        }
        if (mRecovering) {
            mResults.add(result);
            // Caps the queue at 10000: the 10001st result drops the oldest one. Loading then has
            // to run further before it reaches the new queue head, so the dropped results are read
            // back from the log.
            if (mResults.size() > BUFFER_SIZE) {
                mResults.poll();
            }
        } else {
            // A full filter cannot take the result, so the result is queued and will be replayed
            // once loading catches up.
            if (mFilter.isFull()) {
                mResults.add(result);
                startRecovering();
            } else {
                mFilter.onResult(result);
                startDispatching();
            }
        }
    }

    private void startRecovering() {
        if (mRecovering) {
            return;
        }
        log.warn("[FD-{}] Start recovering from result [{}]", mFilter.getRemoteProcessorId(), mFilter.getNextResultId());
        mRecovering = true;
        // load only once the filter has been drained
        if (mFilter.isDrained()) {
            startLoading();
        }
    }

    private void startLoading() {
        if (mLoading) {
            return;
        }

        mLoading = true;
        doLoading(mFilter.getNextResultId());
    }

    private void doLoading(long firstResultId) {
        log.info("[FD-{}] Loading result from [{}]", mFilter.getRemoteProcessorId(), firstResultId);

        new ControlFlow().__block(new ConnectingToMySQL(mLogReader.getMySQL()))
                .__block(new LoadingLog(mLogReader, firstResultId, LOAD_LIMIT))
                .__finally(new DisconnectingFromMySQL(mLogReader.getMySQL()))
                .execute((context, error) -> {
            // A failed load retries the same start id after 2000 ms. mLoading stays true, so no
            // second load chain starts in the meantime.
            if (error != null) {
                mApplication.getHandler().postDelayed(() -> doLoading(firstResultId), 2000);
                return;
            }

            @SuppressWarnings("unchecked")
            List<ResultLogEntry> resultEntries = (List<ResultLogEntry>)context.getObject("log-entries");
            log.info("[FD-{}] Finish loading ({}) results [{}]",
                    mFilter.getRemoteProcessorId(), resultEntries.size(), EventIdUtils.range(firstResultId, resultEntries.size()));

            resultEntries.forEach(i -> mFilter.onResult(i));

            // Recovery ends when the filter's next id has reached the oldest queued result. For
            // example, if loading ends at next id 5001 and the queue head is 5000, the queue is
            // fed in order. An empty queue never ends recovery here, so loading keeps going.
            if (!mResults.isEmpty() && mResults.peek().getId() <= mFilter.getNextResultId()) {
                log.info("[FD-{}] Finish recovering at result [{}]", mFilter.getRemoteProcessorId(), mFilter.getNextResultId());

                mLoading = false;
                mRecovering = false;
                while (!mResults.isEmpty()) {
                    mFilter.onResult(mResults.poll());
                }
            } else {
                if (!mFilter.isFull()) {
                    // A full batch of 10000 means more entries may follow, so the next batch loads
                    // at once. A short batch means the log is caught up for now, so it polls again
                    // after 200 ms.
                    if (resultEntries.size() == LOAD_LIMIT) {
                        doLoading(mFilter.getNextResultId());
                    } else {
                        mApplication.getHandler().postDelayed(() -> doLoading(mFilter.getNextResultId()), 200);
                    }
                } else {
                    // The filter is full, so loading pauses while mRecovering stays true.
                    // prepareDispatching restarts loading once dispatching drains the filter.
                    mLoading = false;
                }
            }

            startDispatching();
        });
    }

    private void startDispatching() {
        if (mDispatching) {
            return;
        }
        mDispatching = true;
        // Posted to the handler, so dispatching begins after the current callback returns rather
        // than inside it.
        mApplication.getHandler().post(this::prepareDispatching);
    }

    private void prepareDispatching() {
        ResultFilter<T>.Message message = mFilter.getMessage();
        if (message != null) {
            doDispatching(message);
            // After taking a message the filter may be drained,
            // so refilling its buffer starts here
            if (mRecovering && mFilter.isDrained()) {
                startLoading();
            }
        } else {
            // Clearing the flag when no message is ready lets the next startDispatching post
            // again.
            mDispatching = false;
        }
    }

    private void doDispatching(ResultFilter<T>.Message message) {
        QChannelMessage<QEvent> rpcMessage = message.mRpcMessage;
        QRPCClient client = getRpcClient();
        log.info("[FD-{}] Start dispatching ({}) results [{}] of local results [{}]",
                mFilter.getRemoteProcessorId(), rpcMessage.getItemCount(), EventIdUtils.range(rpcMessage),
                EventIdUtils.range(message.mFirstResultId, message.getResultCount()));

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) throws Throwable {
                client.connect();
                return (Boolean)rpcMessage.send(client);
            }

            @Override
            protected void onFinish(Boolean result) {
                log.info("[FD-{}] Finish dispatching ({}) results [{}] of local results [{}]",
                        mFilter.getRemoteProcessorId(), rpcMessage.getItemCount(), EventIdUtils.range(rpcMessage),
                        EventIdUtils.range(message.mFirstResultId, message.getResultCount()));

                // The filter is told the message was delivered before the next one is taken, so
                // exactly one send is in flight at a time.
                mFilter.finishDispatching();
                prepareDispatching();
            }

            protected void onFailure(Throwable cause) {
                log.warn("[FD-{}] Failed to dispatch ({}) results [{}] of local results [{}]",
                        mFilter.getRemoteProcessorId(), rpcMessage.getItemCount(), EventIdUtils.range(rpcMessage),
                        EventIdUtils.range(message.mFirstResultId, message.getResultCount()), cause);

                // Retries the same message after 2000 ms. mDispatching stays true, so no other
                // message overtakes it.
                mApplication.getHandler().postDelayed(() -> doDispatching(message), 2000);
            }
        }.execute();
    }
}
