/*
 * Checks the log reader and the snapshot accessor against a MariaDB database named test. Each test
 * first drops its table over a plain JDBC connection, then runs its tasks through run, which
 * places them in a ControlFlow between connecting and disconnecting and hands the flow's context
 * back to the test thread.
 */
package io.renvaza.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.renvaza.os.ControlFlow;
import io.renvaza.os.Task;
import io.renvaza.resultlogger.ResultLogEntryFactory;
import io.renvaza.resultlogger.ResultLogTable;
import io.renvaza.util.Bundle;
import io.renvaza.util.ConnectingToMySQL;
import io.renvaza.util.DisconnectingFromMySQL;
import io.renvaza.util.MySQLClient;
import io.renvaza.util.MySQLConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Against the MariaDB on localhost:3306. */
public class LogAccessTest {
    private static final MySQLConfig CONFIG = MySQLConfig.parseJSON(
            "{\"host\":\"localhost\",\"port\":3306,\"user\":\"root\",\"password\":\"\",\"database\":\"test\"}");

    private static void dropTable(String name) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS `" + name + "`");
        }
    }

    /**
     * Connecting comes first so later blocks find an open connection; disconnecting is a finally
     * task, so it also runs after a failure. The listener is called on the main handler's thread,
     * so the future carries the context or the error back, waiting at most 10 seconds.
     */
    private static Bundle run(MySQLClient client, Task... tasks) throws Exception {
        ControlFlow flow = new ControlFlow().__block(new ConnectingToMySQL(client));
        for (Task task : tasks) {
            flow.__block(task);
        }
        CompletableFuture<Bundle> result = new CompletableFuture<>();
        flow.__finally(new DisconnectingFromMySQL(client)).execute((context, error) -> {
            if (error == null) {
                result.complete(context);
            } else {
                result.completeExceptionally(error);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void readerOfAMissingTableStartsAtEntryOneAndLoadsNothing() throws Exception {
        dropTable("missing_result_log");
        LogReader<?> reader = new LogReader<>(new MySQLClient(CONFIG), new ResultLogTable("missing_result_log"),
                new ResultLogEntryFactory(QEvent::new));
        // With no table, the reader is expected to start at entry id 1, and loading is expected to
        // put an empty list under log-entries.
        Bundle context = run(reader.getMySQL(), new InitializingLogAccessor(reader), new LoadingLog<>(reader, 1, 10));

        assertEquals(1, reader.getNextEntryId());
        assertTrue(((List<?>)context.getObject("log-entries")).isEmpty());
    }

    @Test
    public void loadingSnapshotPicksTheNewestBelowBefore() throws Exception {
        dropTable("test_snapshot");
        SnapshotAccessor accessor = new SnapshotAccessor(new MySQLClient(CONFIG), "test_snapshot");
        // Saves three snapshots at result ids 2, 5 and 9, each with a time of ten times its id,
        // each in its own flow.
        for (long resultId : new long[] {2, 5, 9}) {
            Bundle state = new Bundle();
            state.putObject("at", resultId);
            run(accessor.getMySQL(), new SavingSnapshot(accessor, state, resultId, resultId * 10));
        }
        // Asked with 9, the test expects the snapshot at 5: the newest with an id below 9, not the
        // one at 9 itself.
        Bundle context = run(accessor.getMySQL(), new LoadingSnapshot(accessor, 9));

        assertEquals(5, context.getLong("snapshot-event-id"));
        assertEquals(5, ((Bundle)context.getObject("snapshot-bundle")).getLong("at"));
    }
}
