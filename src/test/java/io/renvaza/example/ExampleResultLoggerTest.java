/*
 * Runs the example result logger as its own Java process in a fresh folder, with a node server
 * started by the test and the database named test, and feeds it results through Processor.send.
 * setUp loads the node entries, starts the node server and drops both tables. startLogger writes
 * the JSON configuration into the folder, and send finds the last logger's port at the node
 * server. Tests then poll the output files or the tables for what the logger printed or stored,
 * and tearDown stops every process started.
 */
package io.renvaza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.renvaza.stubs.NodeServer;
import io.renvaza.stubs.Processor;
import io.renvaza.util.Bundle;

import java.io.FileReader;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The example logger as a user runs it: its own process in a folder with its configuration,
 * against the node server stand-in and MariaDB on localhost:3306, fed and watched by the processor stand-in.
 */
public class ExampleResultLoggerTest {
    /**
     * Tests append the bracketed id of the first result the logger waits for: [1] on an empty log,
     * [4] after three logged results.
     */
    private static final String READY = "Finish initializing. Waiting for result ";
    /**
     * Each row's data is a QEvent's 12 bytes in hex: for type 0 at time 10, the int 0 then the
     * long 10, giving 00000000000000000000000A.
     */
    private static final String LOG_ROWS = "SELECT id, event_id, time, type, HEX(data) FROM example_test_log ORDER BY id";

    /**
     * Handed to the node server; one test removes and then restores an entry here.
     */
    private final Properties mEntries = new Properties();
    private final List<Run> mRuns = new ArrayList<>();
    private NodeServer mNodeServer;
    private int mNodeServerPort;
    /**
     * Counts startLogger calls; send derives from it the name of the logger started last.
     */
    private int mLoggerStarts = 0;
    /**
     * Working folder of every process: the configuration, the output files and the logger's lock
     * file are kept here, which is why a second logger in this folder is refused.
     */
    private Path mFolder;

    /** A process of the test: its output goes to a file. */
    private static class Run {
        Process mProcess;
        Path mOutput;

        String output() throws Exception {
            return Files.exists(mOutput) ? Files.readString(mOutput) : "";
        }

        /**
         * Polls the whole output, so text printed at any time since the start counts.
         */
        void waitFor(String text) throws Exception {
            waitUntil(() -> output().contains(text), () -> "no '" + text + "' in:\n" + output());
        }

        /**
         * Waits for the process to end, so a later logger in the same folder, or a peer on the
         * same port, does not meet this one still alive.
         */
        void stop() throws Exception {
            mProcess.destroy();
            mProcess.waitFor();
        }
    }

    /**
     * Checks every 100 ms for up to 30 seconds. A SQLException counts as not yet, because the
     * logger creates its tables only while starting. The failure text is built at timeout, so it
     * shows the latest output or rows.
     */
    private static void waitUntil(Callable<Boolean> condition, Callable<String> failure) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (SQLException e) {
                // the table is not made yet
            }
        }
        fail(failure.call());
    }

    @Before
    public void setUp() throws Exception {
        try (FileReader reader = new FileReader("stubs/node-config.properties")) {
            mEntries.load(reader);
        }
        mNodeServer = new NodeServer(mEntries);
        // The returned port goes into each logger's configuration as serverPort.
        mNodeServerPort = mNodeServer.start(0);
        mFolder = Files.createTempDirectory("example-result-logger");
        // Drops both tables, so each test starts with no log and no snapshot, and a logger becomes
        // ready at [1].
        query("DROP TABLE IF EXISTS example_test_log, example_test_snapshot");
    }

    @After
    public void tearDown() throws Exception {
        for (Run run : mRuns) {
            run.stop();
        }
    }

    private Run start(String mainClass, String... args) throws Exception {
        // The child gets the test's class path, so the example and Processor classes load there.
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Run run = new Run();
        // Output files are numbered in start order (0.out, 1.out, …), with stderr merged in, where
        // a refused start's exception shows.
        run.mOutput = mFolder.resolve(mRuns.size() + ".out");
        run.mProcess = new ProcessBuilder(command).directory(mFolder.toFile()).redirectErrorStream(true)
                .redirectOutput(run.mOutput.toFile()).start();
        mRuns.add(run);
        return run;
    }

    /** Starts the example logger; peers adds the JSON of its peers to its configuration. */
    private Run startLogger(String peers) throws Exception {
        // Rewritten at each start so a restart can add peers; peers is pasted inside the object,
        // so it must begin with a comma, as peer() gives.
        Files.writeString(mFolder.resolve("ExampleResultLogger.json"), "{\"serverPort\": " + mNodeServerPort
                + ", \"processorId\": 1, \"logTable\": \"example_test_log\", \"snapshotTable\": \"example_test_snapshot\","
                + " \"snapshotInterval\": 60" + peers + "}");
        mLoggerStarts += 1;
        return start(ExampleResultLogger.class.getName());
    }

    private static String peer(String kind, int port) {
        // A peer with processor id 2 at the given port; kind is the configuration key, directPeer
        // or filterPeer.
        return ", \"" + kind + "\": {\"processorId\": 2, \"node\": {\"region\": \"local\", \"name\": \"processor\","
                + " \"index\": 0, \"address\": \"localhost\", \"port\": " + port + "}}";
    }

    private Run startPeer(int port) throws Exception {
        Run peer = start(Processor.class.getName(), "listen", String.valueOf(port));
        peer.waitFor("Listening on port");
        return peer;
    }

    private static int freePort() throws Exception {
        // The port is free when returned, so a logger's configuration can name it before any peer
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends results to the logger started last: destination, first result id, first event id, TYPE:TIME... */
    private String send(Object... args) throws Exception {
        // After two starts the name is local/result-logger/1; waiting for it to register keeps
        // results from going to a stopped logger's port.
        String fullName = "local/result-logger/" + (mLoggerStarts - 1);
        waitUntil(() -> mNodeServer.getPort(fullName) != null, () -> fullName + " did not register");
        List<String> command = new ArrayList<>(List.of("send", "localhost", mNodeServer.getPort(fullName).toString()));
        Arrays.stream(args).forEach(arg -> command.add(arg.toString()));
        return Processor.send(command.toArray(new String[0]));
    }

    private static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            // Statements without a result set, such as DROP, give an empty list.
            if (statement.execute(sql)) {
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        columns.add(rs.getString(i));
                    }
                    // Columns are joined by single spaces, and a NULL column appears as the word
                    // null.
                    rows.add(String.join(" ", columns));
                }
            }
        }
        return rows;
    }

    private static void waitForRows(String sql, String... rows) throws Exception {
        waitUntil(() -> query(sql).equals(List.of(rows)), () -> sql + " gave " + query(sql));
    }

    @Test
    public void startGetsReadyAndAnswersAResult() throws Exception {
        startLogger("").waitFor(READY + "[1]");
        assertEquals("ok", send(1, 1, 1, "0:10"));
    }

    @Test
    public void secondStartInTheSameFolderIsRefused() throws Exception {
        startLogger("").waitFor(READY + "[1]");
        Run second = startLogger("");
        assertTrue(second.mProcess.waitFor(30, TimeUnit.SECONDS));
        assertNotEquals(0, second.mProcess.exitValue());
        second.waitFor("IllegalStateException: Another instance holds the lock on ExampleResultLogger.lock");
    }

    @Test
    public void resultsInOrderAreSavedOnceEach() throws Exception {
        startLogger("").waitFor(READY + "[1]");
        // Results 1 and 2 are taken, and the same message again must add no rows. The third
        // message starts at result 2, so only 2:30 is new and becomes row 3.
        assertEquals("ok", send(1, 1, 1, "0:10", "0:20"));
        assertEquals("ok", send(1, 1, 1, "0:10", "0:20"));
        assertEquals("ok", send(1, 2, 2, "0:20", "2:30"));
        waitForRows(LOG_ROWS, "1 1 10 0 00000000000000000000000A", "2 2 20 0 000000000000000000000014",
                "3 3 30 2 00000002000000000000001E");
    }

    @Test
    public void errorAnswersNotReadyWrongDestinationAndGap() throws Exception {
        // With no log-db entry the test expects error 1, not ready; putting the entry back lets
        // initializing finish.
        Object logDb = mEntries.remove("log-db");
        Run logger = startLogger("");
        assertEquals("error 1", send(1, 1, 1, "0:10"));
        mEntries.put("log-db", logDb);
        logger.waitFor(READY + "[1]");
        // Destination 2 is not the configured processor id 1, so the answer is error 2.
        assertEquals("error 2", send(2, 1, 1, "0:10"));
        assertEquals("ok", send(1, 1, 1, "0:10", "0:20"));
        // Results 1 and 2 are logged; a message starting at 4 leaves a gap and is refused with
        // code 3, whose text names an expected id.
        assertEquals("error 3, expected event id 2", send(1, 4, 4, "0:40"));
    }

    @Test
    public void commandReachesOnCommand() throws Exception {
        Run logger = startLogger("");
        logger.waitFor(READY + "[1]");
        // The second result, type 1, is expected to be counted as the first command.
        assertEquals("ok", send(1, 1, 1, "0:10", "1:20"));
        logger.waitFor("Command at result [2] of event [2]: (1) commands");
    }

    @Test
    public void clockTickAtTheIntervalSavesASnapshotOfTheState() throws Exception {
        startLogger("").waitFor(READY + "[1]");
        // The test expects the tick at time 59 to save nothing, and the one at 60, result 3, to
        // save snapshot row 3 at time 60 holding one command.
        assertEquals("ok", send(1, 1, 1, "1:10", "-1:59", "-1:60"));
        waitForRows("SELECT id, time FROM example_test_snapshot", "3 60");
        // The data column holds a Java-serialized Bundle, read back here.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
             ResultSet rs = connection.createStatement().executeQuery("SELECT data FROM example_test_snapshot");
             ObjectInputStream in = new ObjectInputStream(rs.next() ? rs.getBinaryStream(1) : null)) {
            assertEquals(1, ((Bundle)in.readObject()).getLong("command-count"));
        }
    }

    @Test
    public void restartRestoresTheSnapshotReplaysTheLogAndGoesOn() throws Exception {
        Run first = startLogger("");
        first.waitFor(READY + "[1]");
        // The snapshot is expected at row 2, the tick at 60 after one command; the command at 70,
        // result 3, is only in the log.
        assertEquals("ok", send(1, 1, 1, "1:10", "-1:60", "1:70"));
        waitForRows("SELECT COUNT(*) FROM example_test_log", "3");
        waitForRows("SELECT id FROM example_test_snapshot", "2");
        first.stop();

        Run second = startLogger("");
        // The restart must restore one command from the snapshot, replay result 3 from the log as
        // the second command, then wait for result 4.
        second.waitFor("Restored (1) commands");
        second.waitFor("Command at result [3] of event [3]: (2) commands");
        second.waitFor(READY + "[4]");
        assertEquals("ok", send(1, 4, 4, "1:80"));
        second.waitFor("Command at result [4] of event [4]: (3) commands");
        waitForRows("SELECT COUNT(*) FROM example_test_log", "4");
    }

    @Test
    public void directDispatchSendsEveryResultFromTheIdThatThePeerExpects() throws Exception {
        // The logger names this port before the peer listens, so the first results are logged
        // while the peer is absent.
        int peerPort = freePort();
        Run logger = startLogger(peer("directPeer", peerPort));
        logger.waitFor(READY + "[1]");
        assertEquals("ok", send(1, 1, 1, "0:10", "1:20"));
        waitForRows("SELECT COUNT(*) FROM example_test_log", "2");

        Run peer = startPeer(peerPort);
        peer.waitFor("-7 0->1 id 2 type 1 time 20");
        assertEquals("ok", send(1, 3, 3, "0:30"));
        peer.waitFor("-7 0->1 id 3 type 0 time 30");
        peer.stop();

        // A new peer on the same port is expected to receive ids 1 to 4, so the logger resends
        // from the id this peer expects, not from 4.
        Run restarted = startPeer(peerPort);
        assertEquals("ok", send(1, 4, 4, "0:40"));
        restarted.waitFor("-7 0->1 id 4 type 0 time 40");
        assertEquals(List.of("-7 0->1 id 1 type 0 time 10", "-7 0->1 id 2 type 1 time 20",
                "-7 0->1 id 3 type 0 time 30", "-7 0->1 id 4 type 0 time 40"), accepted(restarted));
    }

    @Test
    public void filterDispatchSendsTheAcceptedResultsAsConsecutiveEvents() throws Exception {
        Run first = startLogger("");
        first.waitFor(READY + "[1]");
        assertEquals("ok", send(1, 1, 1, "0:10", "1:20"));
        waitForRows("SELECT COUNT(*) FROM example_test_log", "2");
        first.stop();

        int peerPort = freePort();
        Run peer = startPeer(peerPort);
        // The log holds two results, so the logger becomes ready at [3], now with a filter peer
        // that already listens.
        startLogger(peer("filterPeer", peerPort)).waitFor(READY + "[3]");
        assertEquals("ok", send(1, 3, 3, "0:30", "1:40", "-1:50", "1:60"));
        peer.waitFor("id 3");
        // Only the type 1 results pass, including the logged one at time 20, and they arrive as
        // consecutive event ids 1 to 3.
        assertEquals(List.of("-8 1->2 id 1 type 1 time 20", "-8 1->2 id 2 type 1 time 40",
                "-8 1->2 id 3 type 1 time 60"), accepted(peer));
    }

    private static List<String> accepted(Run peer) throws Exception {
        // Keeps the lines that begin with a minus sign, the form of the peer's message lines that
        // the tests expect.
        return peer.output().lines().filter(line -> line.startsWith("-")).collect(Collectors.toList());
    }
}
