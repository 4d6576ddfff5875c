/*
 * Forwards result log entries to one remote processor in id order, reading them back from the
 * MySQL result log whenever the remote expects an earlier id or the in-memory buffer overflows. A
 * handshake in init learns the id the remote expects and starts recovery from it, and live results
 * from onResult are queued only after that. Recovery loads batches into mLoadedResults until it
 * reaches the oldest buffered live id. Dispatching sends loaded entries before live ones, one
 * message at a time. The flags mRecovering, mLoading and mDispatching stop a second load or send
 * from starting while one is running, and callbacks re-enter through the application handler.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.EventIdUtils;
import io.renvaza.event.InvalidEventIdException;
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

class DirectDispatcher extends ResultDispatcher {
    private static final Logger log = LoggerFactory.getLogger(DirectDispatcher.class);
    /**
     * Once more live results than this are buffered, the oldest is dropped and recovered from the
     * log instead.
     */
    private static final int BUFFER_SIZE = 100000;
    private static final int LOAD_LIMIT = 10000;
    /**
     * Loading resumes when fewer loaded entries than LOW_THRESHOLD remain and pauses once
     * HIGH_THRESHOLD (90000) are held.
     */
    private static final int LOW_THRESHOLD = 10000;
    private static final int HIGH_THRESHOLD = LOAD_LIMIT * 9;
    private final Queue<ResultLogEntry> mResults = new LinkedList<>();
    /**
     * Entries read from the log during recovery; prepareDispatching always sends these before
     * anything in mResults.
     */
    private final Queue<ResultLogEntry> mLoadedResults = new LinkedList<>();
    /**
     * Id of the next entry to read from the log, one past the last loaded entry.
     */
    private long mNextLoadId;

    /**
     * Exclusive upper bound for loading: the oldest buffered live id, or the application's next
     * result id when nothing is buffered, so loading stops where live results take over.
     */
    private long lastLoadId() {
        if (mResults.isEmpty()) {
            return mApplication.getNextResultId();
        } else {
            return mResults.peek().getId();
        }
    }

    DirectDispatcher(ResultLoggerApp app, int remoteProcessorId, NodeInfo remoteNode) {
        super(app, remoteProcessorId, remoteNode);
        init();
    }

    private void init() {
        QRPCClient client = getRpcClient();
        log.info("[DD] Connecting to {}", getRemoteNode());
        // Handshake message with event id Long.MAX_VALUE; its rejection as InvalidEventIdException
        // is how the expected id is learned.
        QChannelMessage<QEvent> message = new QChannelMessage<>(-7);
        message.setDestinationId(mApplication.getProcessorId());
        message.setEventId(Long.MAX_VALUE);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) throws Throwable {
                client.connect();
                return (Boolean)message.send(client);
            }

            protected void onFailure(Throwable cause) {
                // Only this answer marks the dispatcher initialized; any other failure retries the
                // handshake after 2000 ms.
                if (cause instanceof InvalidEventIdException) {
                    long expectedResultId = ((InvalidEventIdException)cause).getExpectedId();
                    log.info("[DD] {} expects result [{}]", getRemoteNode(), expectedResultId);
                    mInitialized = true;
                    startRecovering(expectedResultId);
                } else {
                    mApplication.getHandler().postDelayed(() -> init(), 2000);
                }
            }
        }.execute();
    }

    @Override
    void onResult(ResultLogEntry result) {
        if (!mInitialized) {
            return;
        }
        mResults.add(result);
        // Example: with 100001 buffered and id 5000 at the head, 5000 is polled and recovery from
        // 5000 is requested, which startRecovering ignores if recovery already covers 5000.
        if (mResults.size() > BUFFER_SIZE) {
            startRecovering(mResults.poll().getId());
        }
        startDispatching();
    }

    private void startRecovering(long firstLoadId) {
        // An ongoing recovery already covers ids at or after its earliest unsent loaded entry, or
        // mNextLoadId when none are loaded, so only an earlier id restarts it; e.g. loaded head
        // 500: request 700 is ignored, request 300 restarts.
        if (mRecovering) {
            long firstResultId = mLoadedResults.isEmpty() ? mNextLoadId : mLoadedResults.peek().getId();
            if (firstResultId <= firstLoadId) {
                return;
            }
        }

        log.info("[DD-{}:{}] Start recovering from result [{}]", getRemoteNode().getName(),
                getRemoteNode().getIndex(), firstLoadId);
        mRecovering = true;
        // Loaded entries all follow the new start and will be read again, so they are dropped.
        mLoadedResults.clear();
        mNextLoadId = firstLoadId;

        startLoading();
    }

    private void startLoading() {
        // A load already in flight sees mNextLoadId move back in its callback and restarts from
        // it.
        if (mLoading) {
            return;
        }

        mLoading = true;
        doLoading(mNextLoadId);
    }

    private void doLoading(long firstLoadId) {
        NodeInfo remoteNode = getRemoteNode();
        log.info("[DD-{}:{}] Loading results from [{}]", remoteNode.getName(), remoteNode.getIndex(), firstLoadId);

        // Gap to lastLoadId clamped to 0..LOAD_LIMIT; e.g. from 12000 with lastLoadId 25000 gives
        // 10000, with 12500 gives 500, with 11000 gives 0.
        int count = Math.max(0, Math.min(LOAD_LIMIT, (int)(lastLoadId() - firstLoadId)));

        new ControlFlow().__block(new ConnectingToMySQL(mLogReader.getMySQL()))
                .__block(new LoadingLog(mLogReader, firstLoadId, count))
                .__finally(new DisconnectingFromMySQL(mLogReader.getMySQL()))
                .execute((context, error) -> {
                    if (error != null) {
                        // The same start id is retried after 2000 ms while mLoading stays set, so
                        // startLoading cannot begin a second load.
                        mApplication.getHandler().postDelayed(() -> doLoading(firstLoadId), 2000);
                        return;
                    }

                    if (mNextLoadId < firstLoadId) {
                        // Recovery was restarted from an earlier result while loading
                        doLoading(mNextLoadId);
                        return;
                    }

                    @SuppressWarnings("unchecked")
                    List<ResultLogEntry> resultEntries = (List<ResultLogEntry>)context.getObject("log-entries");
                    mLoadedResults.addAll(resultEntries);
                    // Treats the returned entries as consecutive ids starting at firstLoadId.
                    mNextLoadId += resultEntries.size();

                    // Stop once caught up with the buffered results, otherwise keep loading
                    // until the loaded buffer reaches the high threshold
                    if (lastLoadId() <= mNextLoadId) {
                        log.info("[DD-{}:{}] Finish recovering at result [{}]", remoteNode.getName(),
                                remoteNode.getIndex(), mNextLoadId);
                        mLoading = false;
                        mRecovering = false;
                    } else {
                        if (mLoadedResults.size() < HIGH_THRESHOLD) {
                            // A full batch continues at once; a short batch means the log held
                            // fewer entries than asked, so the next load waits 200 ms.
                            if (resultEntries.size() == count) {
                                doLoading(mNextLoadId);
                            } else {
                                mApplication.getHandler().postDelayed(() -> doLoading(mNextLoadId), 200);
                            }
                        } else {
                            // Loading pauses with recovery still on; prepareDispatching restarts
                            // it once the loaded queue drops below LOW_THRESHOLD.
                            mLoading = false;
                        }
                    }

                    // Newly loaded entries may now be sendable, so the dispatch loop is started if
                    // idle.
                    startDispatching();
                });
    }

    private void startDispatching() {
        // mDispatching stays set through each send, finish and prepare cycle, and is cleared when
        // nothing is left to send or the remote rejects an id, so only one message is in flight.
        if (mDispatching) {
            return;
        }
        mDispatching = true;
        mApplication.getHandler().post(this::prepareDispatching);
    }

    private void prepareDispatching() {
        // While recovering, live results wait because loaded entries before them are still
        // pending; an empty loaded queue ends the loop until a load calls startDispatching.
        if (mRecovering) {
            if (!mLoadedResults.isEmpty()) {
                prepareDispatching(mLoadedResults);
            } else {
                mDispatching = false;
            }
            if (mLoadedResults.size() < LOW_THRESHOLD) {
                startLoading();
            }
        } else {
            // Leftover loaded entries go first so ids stay in order ahead of the live buffer.
            if (!mLoadedResults.isEmpty()) {
                prepareDispatching(mLoadedResults);
            } else if (!mResults.isEmpty()) {
                prepareDispatching(mResults);
            } else {
                mDispatching = false;
            }
        }
    }

    /**
     * The queue must be non-empty; the message takes the first entry's id as its event id, and
     * entries are polled into it until add returns 0.
     */
    private void prepareDispatching(Queue<ResultLogEntry> entries) {
        QChannelMessage<QEvent> message = new QChannelMessage<>(-7);
        message.setDestinationId(mApplication.getProcessorId());
        message.setEventId(entries.peek().getId());
        while (!entries.isEmpty()) {
            if (message.add(entries.poll().getResult(), true) == 0) {
                break;
            }
        }
        doDispatching(message);
    }

    private void doDispatching(QChannelMessage<QEvent> message) {
        QRPCClient client = getRpcClient();
        if (log.isDebugEnabled()) {
            log.debug("[DD] Start dispatching ({}) results [{}] to {}",
                    message.getItemCount(), EventIdUtils.range(message), getRemoteNode());
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) throws Throwable {
                client.connect();
                return (Boolean)message.send(client);
            }

            @Override
            protected void onFinish(Boolean result) {
                if (log.isDebugEnabled()) {
                    log.debug("[DD] Finish dispatching ({}) results [{}] to {}",
                            message.getItemCount(), EventIdUtils.range(message), getRemoteNode());
                }
                // Success continues the loop with the next batch while mDispatching stays set.
                prepareDispatching();
            }

            protected void onFailure(Throwable cause) {
                NodeInfo remoteNode = getRemoteNode();
                // Entries polled into this message are no longer in either queue, so recovery from
                // the expected id rereads from the log.
                if (cause instanceof InvalidEventIdException) {
                    long expectedResultId = ((InvalidEventIdException)cause).getExpectedId();
                    log.warn("[DD] {} expects result [{}]", remoteNode, expectedResultId);
                    mDispatching = false;
                    startRecovering(expectedResultId);
                } else {
                    log.warn("[DD] Failed to dispatch ({}) results [{}] to {}",
                            message.getItemCount(), EventIdUtils.range(message), remoteNode, cause);
                    // The same message is resent after 2000 ms with mDispatching still set, so no
                    // later batch can overtake it.
                    mApplication.getHandler().postDelayed(() -> doDispatching(message), 2000);
                }
            }
        }.execute();
    }
}
