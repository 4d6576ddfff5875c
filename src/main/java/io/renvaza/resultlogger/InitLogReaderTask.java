/*
 * Task that builds a LogReader from the configured MySQL settings, the result log table name and
 * the event factory. It then connects, initializes the log accessor and disconnects through a
 * ControlFlow. On success it stores the reader in the task context and finishes. On failure it
 * retries with the same reader after 2 seconds, so the task finishes only after initialization has
 * succeeded.
 */
package io.renvaza.resultlogger;

import io.renvaza.event.InitializingLogAccessor;
import io.renvaza.event.LogReader;
import io.renvaza.os.ControlFlow;
import io.renvaza.os.Task;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.DisconnectingFromMySQL;
import io.renvaza.util.MySQLClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InitLogReaderTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(InitLogReaderTask.class);
    /**
     * Context key that LoadLogEntriesTask reads the reader from, so this task has to finish before
     * that one executes.
     */
    static final String LOG_READER = "log-reader";
    private final ResultLoggerApp mApplication;

    InitLogReaderTask(ResultLoggerApp app) {
        mApplication = app;
    }

    protected void doExecute() {
        log.info("Initializing the log reader");
        LogReader<ResultLogEntry> logReader = new LogReader<>(new MySQLClient(mApplication.getLogDbConfig()),
                new ResultLogTable(mApplication.getLogTableName()),
                new ResultLogEntryFactory(mApplication.getEventFactory()));
        initLogReader(logReader);
    }

    private void initLogReader(LogReader<ResultLogEntry> logReader) {
        new ControlFlow().__block(new ConnectingToMySQL(logReader.getMySQL()))
                .__block(new InitializingLogAccessor(logReader))
                .__finally(new DisconnectingFromMySQL(logReader.getMySQL()))
                .execute((context, error) -> {
                    if (error == null) {
                        // Logs the id just before the reader's next entry id, so a next id of 800
                        // is reported as 799.
                        log.info("Finish initializing the log reader at result [{}]", logReader.getNextEntryId() - 1);
                        getContext().putObject(LOG_READER, logReader);
                        finish();
                    } else {
                        log.warn("Failed to initialize the log reader");
                        mApplication.getHandler().postDelayed(() -> initLogReader(logReader), 2000);
                    }
                });
    }
}
