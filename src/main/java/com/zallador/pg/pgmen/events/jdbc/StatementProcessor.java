package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Internal class to process commands for different types of events, by converting      
 * JdbcEvent objects into prepared statements and/or processing them.
 */
abstract class StatementProcessor { 
   
  // Connection used by the parent JdbcEventSender
  protected Connection conn = null;
  // The PreparedStatement object
  protected PreparedStatement pStmt = null; 
  // JDBC logging threshold
  protected int jdbcLogThreshold = 0;
  // Saves the type of event this processor is for
  protected EventType eventType = null; 
  
  /**
   * One logging resource is shared by all processors. The bundle name and class loader below come
   * from it and are used to build exceptions.
   */
  protected static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(StatementProcessor.class,
      PGLoggingResources.LoggingFacility.MEN_EVENTS);
  
  protected final String BUNDLE_NAME = LOG_RES.bundleName();
    
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
  
  /**
   * Constructor.
   */
  StatementProcessor(Connection conn, EventType eventType, int jdbcLogThreshold) {
    this.conn = conn;
    this.jdbcLogThreshold = jdbcLogThreshold;
    this.eventType = eventType;
  }
     
  /**
   * Processes the list of events through the subclass implementation.
   */
  void process(ArrayList<JdbcEvent> jdbcEvents) throws SQLException, PgMenException {
    onProcess(jdbcEvents);    
  }
 
  /**
   * Used to close the prepared statement
   */
  void close() {
     // Errors while closing are only traced, never thrown, so shutdown continues. pStmt stays set,
     // so a second call closes it again.
     if (pStmt != null) {
       try {
         pStmt.close();
       } catch (Throwable t) {
         LOG_RES.logger().trace("0205.0607", new Object[] {eventType, t.getMessage()}, t);         
       }
     }
  }
  
  /**
   * Subclasses turn the events into statement work for their event type. SQL and PgMen errors
   * propagate to the caller of process.
   */
  abstract void onProcess(ArrayList<JdbcEvent> jdbcEvents) throws SQLException, PgMenException;
  abstract void onReset() throws SQLException;
}
