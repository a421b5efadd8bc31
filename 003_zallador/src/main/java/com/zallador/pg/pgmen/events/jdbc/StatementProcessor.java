/*
 * Base class for writing batches of JdbcEvent rows through a JDBC Connection. Subclasses implement
 * onProcess and onReset, and process simply forwards to onProcess. The connection, event type and
 * logging threshold are set at construction. pStmt starts null, and close closes it only if a
 * subclass has set it.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

abstract class StatementProcessor {

    protected Connection conn = null;

    protected PreparedStatement pStmt = null;

    protected int jdbcLogThreshold = 0;
    protected EventType eventType = null;


    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            StatementProcessor.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    StatementProcessor(Connection conn, EventType eventType, int jdbcLoggerThreshold) {
        this.conn = conn;
        this.jdbcLogThreshold = jdbcLoggerThreshold;
        this.eventType = eventType;
    }

    void process(ArrayList<JdbcEvent> jdbcEvents) throws SQLException,
            PgMenException {
        onProcess(jdbcEvents);
    }

    abstract void onProcess(ArrayList<JdbcEvent> jdbcEvents)
            throws SQLException, PgMenException;

    abstract void onReset() throws SQLException;

    /**
     * Closes only the prepared statement, not conn. Any Throwable from it is logged at trace level
     * with the event type and message and is not rethrown. pStmt keeps its reference afterward.
     */
    void close() {
        if (pStmt != null) {
            try {
                pStmt.close();
            } catch (Throwable t) {
                LOG_RES.logger().trace("0205.0607", new Object[] {
                        eventType, t.getMessage()
                }, t);
            }
        }
    }

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }
}
