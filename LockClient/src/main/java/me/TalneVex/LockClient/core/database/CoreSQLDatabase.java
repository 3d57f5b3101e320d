/*
 * Owns one JDBC connection, opened by connect() for the engine named in the constructor. Every
 * statement method is synchronized on this object and obtains the connection through connection(),
 * which refuses calls made before connect() and calls made on the server thread unless
 * setAllowMainThread(true) was called. queue() hands statements to a single daemon thread that
 * runs them one at a time in submission order and logs their failures instead of throwing. The
 * expected order is construct, set the flags, connect, then execute, getQuery and commit.
 */
package me.TalneVex.LockClient.core.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.TalneVex.LockClient.core.Core;
import me.TalneVex.LockClient.core.CorePlugin;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.file.FileUtils;

/**
 * One connection to a `mysql` (host, port, database `table`) or `sqlite` (`<table>.db` in the
 * data folder) database, used under this object's lock. `{auto}` in SQL becomes the engine's
 * auto-increment id column. Values given after the SQL fill its `?` parameters in order.
 */
public abstract class CoreSQLDatabase {

    protected final CorePlugin plugin;

    private final String engine, host, port, table, user, pass;
    /**
     * A single worker thread, so queued statements run one after another in the order they were
     * queued.
     */
    private final ExecutorService executor;

    private Connection connection;
    /**
     * False by default, so any main-thread call fails until the flag is set.
     */
    private boolean allowMainThread = false;
    /**
     * Kept here so that connect() can apply the setting to a connection created later.
     */
    private boolean autoCommit = true;

    /** The prefix is the subclass's table-name prefix: it keeps it itself. */
    public CoreSQLDatabase(CorePlugin plugin, String prefix, String engine, String host, String port, String table, String user, String pass) {
        this.plugin = plugin;
        this.engine = engine;
        this.host = host;
        this.port = port;
        this.table = table;
        this.user = user;
        this.pass = pass;
        // As a daemon thread, it does not hold the JVM open; statements still queued at exit are
        // not waited for.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CoreSQLDatabase queue");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public abstract void load();

    public void setAllowMainThread(boolean allow) {
        this.allowMainThread = allow;
    }

    public synchronized void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
        // Before connect(), the value is only stored.
        if (connection != null) {
            try {
                connection.setAutoCommit(autoCommit);
            } catch (SQLException ex) {
                plugin.error(ex, "Failed to set the database auto-commit");
            }
        }
    }

    public synchronized void connect() throws CoreException {
        try {
            if ("mysql".equalsIgnoreCase(engine)) {
                connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + table, user, pass);
            } else if ("sqlite".equalsIgnoreCase(engine)) {
                // The folder must exist before SQLite can create the .db file inside it.
                plugin.getDataFolder().mkdirs();
                connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), table + ".db").getAbsolutePath());
            } else {
                // This exception is not an SQLException, so it passes through the catch below
                // unchanged and connection stays null.
                throw new CoreException("Unknown database engine '" + engine + "': use mysql or sqlite");
            }
            connection.setAutoCommit(autoCommit);
        } catch (SQLException ex) {
            throw new CoreException("Failed to connect to the " + engine + " database: " + ex.getMessage(), ex);
        }
    }

    public synchronized void commit() throws CoreException {
        // Returning before connection() means commit succeeds under auto-commit even when
        // connect() failed.
        if (autoCommit) {
            return;
        }
        try {
            connection().commit();
        } catch (SQLException ex) {
            throw new CoreException("Failed to commit: " + ex.getMessage(), ex);
        }
    }

    public void createTable(String sql) throws CoreException {
        execute(sql);
    }

    /** An index that already exists is not an error (MySQL error 1061, SQLite "already exists"). */
    public synchronized void createIndex(String sql) throws CoreException {
        try {
            execute(sql);
        } catch (CoreException ex) {
            // The cause is either the SQLException wrapped by execute or null when connection()
            // refused, so the cast holds; a null cause is rethrown.
            SQLException cause = (SQLException) ex.getCause();
            if (cause == null || (cause.getErrorCode() != 1061 && !String.valueOf(cause.getMessage()).contains("already exists"))) {
                throw ex;
            }
        }
    }

    public synchronized void execute(String sql, Object... args) throws CoreException {
        PreparedStatement statement = null;
        try {
            statement = connection().prepareStatement(sql(sql));
            bind(statement, args);
            statement.execute();
        } catch (SQLException ex) {
            throw new CoreException("Failed to run '" + sql + "': " + ex.getMessage(), ex);
        } finally {
            // Closing in finally releases the statement on both success and failure.
            FileUtils.closeQuietly(statement);
        }
    }

    /** Runs the statement later on the database's own thread, in the order queued. */
    public void queue(final String sql, final Object... args) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread, so the main-thread check passes, but it still
                    // waits for this object's lock held by other calls.
                    execute(sql, args);
                } catch (CoreException ex) {
                    plugin.error(ex);
                }
            }
        });
    }

    /** The executed statement: read it with getResultSet(), then close it. */
    public synchronized PreparedStatement getQuery(String sql, Object... args) throws CoreException {
        PreparedStatement statement = null;
        try {
            statement = connection().prepareStatement(sql(sql));
            bind(statement, args);
            statement.execute();
            // The lock is released on return, so the caller reads and closes the statement outside
            // it.
            return statement;
        } catch (SQLException ex) {
            // On failure, the statement is closed here, so the caller has nothing to close.
            FileUtils.closeQuietly(statement);
            throw new CoreException("Failed to run '" + sql + "': " + ex.getMessage(), ex);
        }
    }

    private static void bind(PreparedStatement statement, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are numbered from 1, so args[0] fills the first ?.
            statement.setObject(i + 1, args[i]);
        }
    }

    private Connection connection() throws CoreException {
        // The thread check comes first, so a main-thread call is refused even when it is
        // connected.
        if (!allowMainThread && Thread.currentThread() == Core.main_thread) {
            throw new CoreException("The database may not be used from the server's main thread");
        }
        if (connection == null) {
            throw new CoreException("Not connected to the database");
        }
        return connection;
    }

    private String sql(String sql) {
        // Any engine other than mysql gets the SQLite form; for example, "CREATE TABLE t ({auto},
        // name TEXT)" becomes "CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)".
        String auto = "mysql".equalsIgnoreCase(engine) ? "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY" : "id INTEGER PRIMARY KEY AUTOINCREMENT";
        return sql.replace("{auto}", auto);
    }
}
