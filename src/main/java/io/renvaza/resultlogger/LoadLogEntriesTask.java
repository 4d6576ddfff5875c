/*
 * Replays the result log into the application at startup, using the LogReader that
 * InitLogReaderTask stored in the task context. It loads batches of up to LOAD_LIMIT entries
 * through a ControlFlow that connects, loads and disconnects. Entries whose id is below the
 * application's next result id only restore the last event id, and later ones go to onResult. A
 * full batch triggers the next one, a short batch finishes the task, and a failed load retries the
 * same batch after 2 seconds.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.LoadingLog;
import io.renvaza.event.LogReader;
import io.renvaza.os.ControlFlow;
import io.renvaza.os.Task;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.DisconnectingFromMySQL;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadLogEntriesTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(LoadLogEntriesTask.class);
    static final int LOAD_LIMIT = 10000;
    private final ResultLoggerApp mApplication;

    LoadLogEntriesTask(ResultLoggerApp app) {
        mApplication = app;
    }

    protected void doExecute() {
        LogReader<ResultLogEntry> logReader = (LogReader<ResultLogEntry>)getContext().getObject(InitLogReaderTask.LOG_READER);
        long nextResultId = mApplication.getNextResultId();
        // Starts one entry early, so the entry just before the next result id restores the last
        // event id. For example, next id 500 loads from 499, and next id 0 or 1 loads from 1.
        loadLogEntries(logReader, nextResultId > 1 ? nextResultId - 1 : 1);
    }

    private void loadLogEntries(LogReader<ResultLogEntry> logReader, long firstResultId) {
        new ControlFlow().__block(new ConnectingToMySQL(logReader.getMySQL()))
                .__block(new LoadingLog(logReader, firstResultId, LOAD_LIMIT))
                .__finally(new DisconnectingFromMySQL(logReader.getMySQL()))
                .execute((context, error) -> {
                    if (error == null) {
                        @SuppressWarnings("unchecked")
                        List<ResultLogEntry> resultEntries = (List<ResultLogEntry>)context.getObject("log-entries");

                        for (ResultLogEntry e: resultEntries) {
                            // Re-reads the next result id for each entry rather than caching it
                            // before the loop.
                            if (e.getId() < mApplication.getNextResultId()) {
                                mApplication.setLastEventId(e.getEventId());
                            } else {
                                mApplication.onResult(e);
                            }
                        }

                        if (resultEntries.size() == LOAD_LIMIT) {
                            // The next batch starts LOAD_LIMIT past this one, for example 499 then
                            // 10499.
                            loadLogEntries(logReader, firstResultId + LOAD_LIMIT);
                        } else {
                            // Reached on the first short batch, including an empty one, which
                            // means the log holds nothing further to replay.
                            log.info("Finish restoring at event [{}]. Waiting for result [{}]",
                                    mApplication.getLastEventId(), mApplication.getNextResultId());
                            finish();
                        }
                    } else {
                        log.warn("Failed to load result log entries due to", error);

                        mApplication.getHandler().postDelayed(() -> loadLogEntries(logReader, firstResultId), 2000);
                    }
                });
    }
}
