/*
 * Tests CoreSQLDatabase on the sqlite type. Before each test, a Harness server starts so
 * FLockClient.getPlugin() exists, and an anonymous subclass with an empty load() connects. It then
 * creates table t, whose key comes from the {auto} placeholder. The tests check how that key
 * numbers rows, that queued statements run later without further calls, that failed SQL is
 * wrapped, and that calls on the main thread are refused.
 */
package me.TalneVex.LockClient.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.Harness;
import me.TalneVex.LockClient.core.exceptions.CoreException;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreSQLDatabaseTest {

    @TempDir
    Path dir;

    private Harness harness;
    private CoreSQLDatabase db;

    @BeforeEach
    void connect() throws Exception {
        harness = new Harness(dir).start();
        // The arguments are the plug-in, the "t_" prefix, the "sqlite" type, then text fields that
        // are mostly empty. load() is overridden with no body.
        db = new CoreSQLDatabase(FLockClient.getPlugin(), "t_", "sqlite", "", "", "coretest", "", "") {
            @Override
            public void load() {
            }
        };
        db.connect();
        // "{auto}" stands in the statement for the id column. The first test shows that ids count
        // from 1.
        db.createTable("CREATE TABLE t ({auto}, name TEXT);");
    }

    @AfterEach
    void stop() throws Exception {
        harness.close();
    }

    private List<Integer> ids() throws Exception {
        // Reads the ids in ascending order and closes the result set before returning.
        ResultSet rs = db.getQuery("SELECT id FROM t ORDER BY id;").getResultSet();
        List<Integer> ids = new ArrayList<Integer>();
        while (rs.next()) {
            ids.add(rs.getInt(1));
        }
        rs.close();
        return ids;
    }

    @Test
    void autoColumnNumbersRowsFromOne() throws Exception {
        db.execute("INSERT INTO t (name) VALUES ('a');");
        db.execute("INSERT INTO t (name) VALUES ('b');");
        // Two inserts give ids 1 and 2.
        assertEquals(Arrays.asList(1, 2), ids());
    }

    @Test
    void queuedStatementReachesTheTableByItself() throws Exception {
        // queue() returns before the row is written. The loop polls every 20 ms for up to 5
        // seconds.
        db.queue("INSERT INTO t (name) VALUES ('q');");
        long end = System.currentTimeMillis() + 5000;
        while (ids().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Exactly one row proves the queued insert ran once.
        assertEquals(1, ids().size());
    }

    @Test
    void badStatementsThrowCoreExceptionCausedBySqlException() {
        // Both a failed update and a failed query must throw CoreException, with the SQLException
        // kept as the cause.
        CoreException ex = assertThrows(CoreException.class, () -> db.execute("INSERT INTO nowhere VALUES (1);"));
        assertInstanceOf(SQLException.class, ex.getCause());
        ex = assertThrows(CoreException.class, () -> db.getQuery("SELECT nothing FROM nowhere;"));
        assertInstanceOf(SQLException.class, ex.getCause());
    }

    @Test
    void callFromMainThreadIsRefused() throws Exception {
        db.setAllowMainThread(false);
        // FutureTask holds whatever ids() throws on the main thread, and get() rethrows it as an
        // ExecutionException.
        FutureTask<Object> onMain = new FutureTask<Object>(() -> ids());
        Bukkit.getScheduler().runTask(FLockClient.getPlugin(), onMain);
        // get() waits up to 5 seconds. A timeout would throw TimeoutException instead, and the
        // assertion would fail.
        ExecutionException ex = assertThrows(ExecutionException.class, () -> onMain.get(5, TimeUnit.SECONDS));
        assertInstanceOf(CoreException.class, ex.getCause());
    }
}
