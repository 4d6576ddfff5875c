/*
 * Queues result log entries for one remote processor and sends them as RPC messages, one pending
 * message at a time. onResult appends entries in strict id order, getMessage packs accepted ones
 * into a message, and finishDispatching commits it by advancing the sent event and result
 * counters. getMessage keeps returning the same message until finishDispatching clears it. isFull
 * and isDrained give high and low queue marks for pausing and resuming input.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.Event;
import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEvent;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResultFilter<T extends ResultLoggerApp> {
    private static final Logger log = LoggerFactory.getLogger(ResultFilter.class);
    private static final int LOW_THRESHOLD  = 10000;
    private static final int HIGH_THRESHOLD = 100000;

    private final T mApplication;
    private final int mRemoteProcessorId;
    private final Queue<ResultLogEntry> mResults = new LinkedList<>();
    private long mLastSentEventId;
    private long mLastSentResultId;
    private long mNextResultId;
    private Message mMessage;

    /**
     * Holds a built message with the ids of the first and last accepted results it carries.
     */
    class Message {
        final QChannelMessage<QEvent> mRpcMessage;
        final long mFirstResultId;
        final long mLastResultId;

        private Message(QChannelMessage<QEvent> rpcMessage, long firstResultId, long lastResultId) {
            mRpcMessage = rpcMessage;
            mFirstResultId = firstResultId;
            mLastResultId = lastResultId;
        }

        final int getResultCount() {
            // Counts ids from first to last inclusive, so results 50 to 54 give 5, rejected ids
            // between them included.
            return (int)(mLastResultId - mFirstResultId + 1);
        }
    }

    public ResultFilter(T application, int processorId, long lastEventId, long lastResultId) {
        mApplication = application;
        mRemoteProcessorId = processorId;
        mLastSentEventId = lastEventId;
        mLastSentResultId = lastResultId;
        // With lastResultId 41, the first entry expected is 42.
        mNextResultId = lastResultId + 1;
    }

    protected abstract boolean acceptsResult(Event result);

    protected abstract void onDispatched();

    public final T getApplication() {
        return mApplication;
    }

    public final int getRemoteProcessorId() {
        return mRemoteProcessorId;
    }

    public final long getLastSentEventId() {
        return mLastSentEventId;
    }

    public final long getLastSentResultId() {
        return mLastSentResultId;
    }

    public final long getNextResultId() {
        return mNextResultId;
    }

    final boolean isDrained() {
        return mResults.size() < LOW_THRESHOLD;
    }

    final boolean isFull() {
        return mResults.size() >= HIGH_THRESHOLD;
    }

    final void onResult(ResultLogEntry result) {
        if (result.getId() < mNextResultId) {
            // Ids already received are ignored, so replayed entries do no harm.
            return;
        }

        if (result.getId() > mNextResultId) {
            log.error("Invalid result [{}], expect [{}]", result.getId(), mNextResultId);
            // A gap in ids ends the process; with 42 expected, entry 43 exits.
            System.exit(-1);
        }

        mResults.add(result);
        mNextResultId += 1;
    }

    final ResultFilter<T>.Message getMessage() {
        if (mMessage == null && !mResults.isEmpty()) {
            QChannelMessage<QEvent> rpcMessage = new QChannelMessage<>(-8);
            rpcMessage.setSourceId(mApplication.getProcessorId());
            rpcMessage.setDestinationId(mRemoteProcessorId);
            // The message takes the event id after the last sent one; finishDispatching then adds
            // its item count, so 100 plus 3 items gives 103.
            rpcMessage.setEventId(mLastSentEventId + 1);

            long firstResultId = 0, lastResultId = 0;
            while (!mResults.isEmpty()) {
                ResultLogEntry entry = mResults.poll();
                QEvent result = entry.getResult();
                // Skip the result unexpected
                if (!acceptsResult(result)) {
                    // Rejected results ahead of the first accepted one are counted as sent at
                    // once, one id each.
                    if (rpcMessage.isEmpty()) {
                        // ResultId is sequential
                        mLastSentResultId += 1;
                        onDispatched();
                    }
                    continue;
                }

                if (firstResultId == 0) {
                    firstResultId = entry.getId();
                }
                lastResultId = entry.getId();

                // A zero return from add stops filling and leaves the rest of the queue for a
                // later message.
                if (rpcMessage.add(result, true) == 0) {
                    // Message is full
                    break;
                }
            }

            // If every polled result was rejected, no message is kept and null is returned.
            if (!rpcMessage.isEmpty()) {
                mMessage = new Message(rpcMessage, firstResultId, lastResultId);
            }
        }
        return mMessage;
    }

    final void finishDispatching() {
        if (mMessage != null) {
            mLastSentEventId += mMessage.mRpcMessage.getItemCount();
            // With an empty queue every received id counts as sent; otherwise the count stops one
            // below the queue head, so head 57 gives 56.
            if (mResults.isEmpty()) {
                mLastSentResultId = mNextResultId - 1;
            } else {
                mLastSentResultId = mResults.peek().getId() - 1;
            }
            onDispatched();

            mMessage = null;
        }
    }
}
