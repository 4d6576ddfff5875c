/*
 * Loads the newest MySQL snapshot below the log reader's next entry, restores the application's
 * state from it and sets the next result id. doExecute takes a log reader that an earlier task
 * stored in the task context, so that task must run first. loadSnapshot runs connect, load and
 * disconnect as one control flow and handles the outcome in its callback. A failed load is
 * retried, and the task finishes only after a load succeeds.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.LoadingSnapshot;
import io.renvaza.event.LogReader;
import io.renvaza.event.SnapshotAccessor;
import io.renvaza.os.ControlFlow;
import io.renvaza.os.Task;
import io.renvaza.util.Bundle;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.DisconnectingFromMySQL;
import io.renvaza.util.MySQLClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoadSnapshotTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(LoadSnapshotTask.class);
    private final ResultLoggerApp mApplication;

    LoadSnapshotTask(ResultLoggerApp application) {
        super();
        mApplication = application;
    }

    @Override protected void doExecute() {
        SnapshotAccessor snapshotAccessor = new SnapshotAccessor(new MySQLClient(mApplication.getLogDbConfig()),
                mApplication.getSnapshotTableName());
        // The unchecked cast relies on the object under this key being a reader of result log
        // entries.
        LogReader<ResultLogEntry> logReader = (LogReader<ResultLogEntry>) getContext().getObject(InitLogReaderTask.LOG_READER);
        log.info("Loading snapshot at or before result [{}]", logReader.getNextEntryId() - 1);
        // The bound passed is the reader's next entry id, one more than the id named in the log
        // line above.
        loadSnapshot(snapshotAccessor, logReader.getNextEntryId());
    }

    private void loadSnapshot(SnapshotAccessor snapshotAccessor, long before) {
        new ControlFlow()
                .__block(new ConnectingToMySQL(snapshotAccessor.getMySQL()))
                .__block(new LoadingSnapshot(snapshotAccessor, before))
                .__finally(new DisconnectingFromMySQL(snapshotAccessor.getMySQL()))
                .execute((context, e) -> {
                    if (e == null) {
                        long resultId = context.getLong("snapshot-event-id");
                        if (resultId > 0) {
                            log.info("Finish loading snapshot at result [{}]", resultId);
                        } else {
                            log.info("There is no snapshot entry");
                        }
                        // A resultId of 0, meaning no snapshot, makes the next result id 1; a
                        // snapshot at 500 makes it 501.
                        mApplication.setNextResultId(resultId + 1);

                        Bundle state = (Bundle) context.getObject("snapshot-bundle");
                        if (!state.isEmpty()) {
                            try {
                                mApplication.onRestoreInstanceState(state);
                                log.info("Finish restoring snapshot at result [{}]", resultId);
                            } catch (Throwable throwable) {
                                log.error("Failed to restore snapshot");
                                // A snapshot that loads but cannot be restored ends the process
                                // instead of being retried.
                                System.exit(-1);
                            }
                        }
                        finish();
                    } else {
                        log.error("Failed to load snapshot");
                        // Retries with the same accessor and bound after a 2000 delay, leaving the
                        // task unfinished until a load succeeds.
                        mApplication.getHandler().postDelayed(() -> loadSnapshot(snapshotAccessor, before), 2000);
                    }
                });
    }
}
