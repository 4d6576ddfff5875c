/*
 * Accepts batches of event results over RPC, checks that each is addressed to this processor and
 * continues the expected result-id sequence, queues the new results, acknowledges the sender, then
 * writes the queue to MySQL in batches. onMessage fills mResults and calls startLogging;
 * prepareLogging takes up to MAX_BATCH entries for doLogging, which chains back to prepareLogging
 * on success or retries the same batch after 2 s, so one save chain runs at a time under mLogging.
 * Messages are refused until initLogWriter has connected and initialized the writer.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.EventIdUtils;
import io.renvaza.event.InitializingLogAccessor;
import io.renvaza.event.LogWriter;
import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEventResult;
import io.renvaza.event.SavingLog;
import io.renvaza.os.ControlFlow;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCResult;
import io.renvaza.qrpc.QRPCServerSession;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.MySQLClient;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResultLogger {
    private static final Logger log = LoggerFactory.getLogger(ResultLogger.class);
    /**
     * Limit on results queued but not yet saved; at this size onMessage replies with code 4 and
     * accepts nothing.
     */
    private static final int MAX_RESULTS = 1000000;
    private static final int MAX_BATCH   = 10000;

    private final ResultLoggerApp mApplication;
    private final LogWriter<ResultLogEntry> mLogWriter;
    /**
     * Accepted, unsaved results in result-id order; filled by onMessage, drained by
     * prepareLogging.
     */
    private final Queue<ResultLogEntry> mResults = new LinkedList<>();
    private boolean mInitialized = false;
    private boolean mLogging = false;
    private long mLastEventId;
    /**
     * Id the next accepted result must carry, seeded from the application so the sequence
     * continues across restarts.
     */
    private long mNextResultId;

    ResultLogger(ResultLoggerApp application) {
        mApplication = application;
        mLogWriter = new LogWriter<>(new MySQLClient(application.getLogDbConfig()),
                new ResultLogTable(application.getLogTableName()), new ResultLogEntry());

        mLastEventId = application.getLastEventId();
        mNextResultId = application.getNextResultId();
        // Initialization finishes asynchronously; until the callback sets mInitialized, every
        // message gets code 1.
        initLogWriter();
    }

    private void initLogWriter() {
        new ControlFlow()
                .__block(new ConnectingToMySQL(mLogWriter.getMySQL()))
                .__block(new InitializingLogAccessor(mLogWriter))
                .execute((context, e) -> {
                    if (e == null) {
                        mInitialized = true;
                        log.info("Finish initializing. Waiting for result [{}]", mNextResultId);
                    } else {
                        // Retries the whole connect-and-initialize chain after 2000 ms, leaving
                        // mInitialized false meanwhile.
                        mApplication.getHandler().postDelayed(ResultLogger.this::initLogWriter, 2000);
                    }
                });
    }

    final void onMessage(QRPCServerSession channel, QChannelMessage<QEventResult> message) {
        if (!mInitialized) {
            channel.send(new QRPCError(message, 1));
            return;
        }

        if (message.getDestinationId() != mApplication.getProcessorId()) {
            log.error("Invalid result (destId:{}), expect (destId:{})",
                    message.getDestinationId(), mApplication.getProcessorId());
            channel.send(new QRPCError(message, 2));
            return;
        }

        if (mResults.size() >= MAX_RESULTS) {
            channel.send(new QRPCError(message, 4));
            return;
        }

        long firstResultId = message.getEventId();
        // The message's event id serves as its first result id, and lastResultId is one past the
        // last: first 100 with 5 items covers 100..104, so lastResultId is 105.
        long lastResultId = firstResultId + message.getItemCount();
        long firstEventId = 0, lastEventId = 0;

        // A gap means earlier results are missing; the reply is code 3 carrying the last accepted
        // event id, or 1 if none was accepted yet.
        if (mNextResultId < firstResultId) {
            long expectedEventId = Math.max(1, mLastEventId);
            channel.send(new QRPCError(message, 3, String.valueOf(expectedEventId)));
            Iterator<QEventResult> it = message.iterator();
            if (it.hasNext()) {
                QEventResult r = it.next();
                firstEventId = r.getEventId();
            }

            log.warn("Invalid result [{}] of event [{}], expect result of event [{}]",
                    firstResultId, firstEventId, expectedEventId);
            return;
        }

        // Everything is already received: expecting 105, a message for 100..104 gives 105 <= 105,
        // so it is acknowledged without queuing anything.
        if (lastResultId <= mNextResultId) {
            channel.send(new QRPCResult(message, true));
            if (log.isDebugEnabled()) {
                log.debug("Received ({}) duplicate results [{}], expect [{}]",
                        message.getItemCount(), EventIdUtils.range(message), mNextResultId);
            }
            return;
        }

        long resultId = firstResultId;
        for (QEventResult r : message) {
            // Skips the overlap: expecting 103, items 100 to 102 are skipped and 103 and 104 are
            // queued.
            if (resultId < mNextResultId) {
                resultId += 1;
                continue;
            }

            lastEventId = mLastEventId = r.getEventId();
            // The earlier checks ensure firstResultId <= mNextResultId, so this matches the first
            // new item.
            if (resultId == mNextResultId) {
                firstEventId = mLastEventId;
            }

            ResultLogEntry result = new ResultLogEntry();
            result.setId(resultId);
            result.setEventId(r.getEventId());
            result.setResult(r.getResult(mApplication.getEventFactory()));
            mResults.add(result);
            resultId += 1;

            // The application sees each result as soon as it is queued, before it is saved.
            mApplication.onResult(result);
        }

        int eventCount = (int)(lastEventId - firstEventId + 1);
        // Computed before mNextResultId advances, giving the number of new results, e.g. 105 - 103
        // = 2.
        int resultCount = (int)(lastResultId - mNextResultId);
        log.info("Received ({}) results [{}] of ({}) events [{}]",
                resultCount, EventIdUtils.range(mNextResultId, resultCount),
                eventCount, EventIdUtils.range(firstEventId, eventCount));
        // resultId now equals lastResultId; it is assigned after the log line because that line
        // reads the old value.
        mNextResultId = resultId;
        channel.send(new QRPCResult(message, true));
        // The acknowledgement goes out before saving; persistence happens later on the handler.
        startLogging();
    }

    private void startLogging() {
        // Results arriving during a save are picked up by the prepareLogging call that ends that
        // save.
        if (mLogging) {
            return;
        }

        mLogging = true;
        // Posted rather than run inline, so saving starts after onMessage returns.
        mApplication.getHandler().post(this::prepareLogging);
    }

    private void prepareLogging() {
        if (mResults.isEmpty()) {
            // The chain stops here, and clearing mLogging lets the next onMessage start a new one.
            mLogging = false;
            return;
        }

        List<ResultLogEntry> results = new LinkedList<>();
        // Removes from the head, so each batch keeps result-id order and the oldest results are
        // saved first.
        while (!mResults.isEmpty() && results.size() < MAX_BATCH) {
            results.add(mResults.remove());
        }
        doLogging(results);
    }

    private void doLogging(List<ResultLogEntry> results) {
        if (log.isDebugEnabled()) {
            // results is never empty here, because prepareLogging calls this only after taking at
            // least one entry.
            log.debug("Saving ({}) results [{}]", results.size(),
                    EventIdUtils.range(results.get(0).getId(), results.size()));
        }

        SavingLog savingTask;
        new ControlFlow()
                .__block(new ConnectingToMySQL(mLogWriter.getMySQL()))
                .__block(savingTask = new SavingLog(mLogWriter, results))
                .execute((context, error) -> {
                    if (error == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Finish saving ({}) results [{}] in {}ms",
                                    results.size(), EventIdUtils.range(results.get(0).getId(), results.size()),
                                    savingTask.getExecTime());
                        }
                        prepareLogging();
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Failed to save ({}) results [{}] due to {}",
                                    results.size(), EventIdUtils.range(results.get(0).getId(), results.size()), error);
                        }
                        // Retries the same batch after 2000 ms while mLogging stays true, so no
                        // later batch is saved before it and order is kept.
                        mApplication.getHandler().postDelayed(() -> doLogging(results), 2000);
                    }
                });
    }
}
