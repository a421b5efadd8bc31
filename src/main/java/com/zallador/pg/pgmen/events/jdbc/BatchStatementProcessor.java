package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.pgmen.events.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

class BatchStatementProcessor extends StatementProcessor
{

  BatchStatementProcessor(Connection conn, EventType eventType, int jdbcLoggerThreshold)
  {
    super(conn, eventType, jdbcLoggerThreshold);
  }

  /**
   * @see com.zallador.pg.pgmen.events.jdbc.StatementProcessor#onProcess(java.util.ArrayList)
   */
  @Override
  void onProcess(ArrayList<JdbcEvent> jdbcEvents) throws SQLException
  {
    if (null == jdbcEvents || jdbcEvents.size() == 0)
    {
      return;
    }

    long start = 0, stop = 0, duration = 0;

    //build the batch
    for (JdbcEvent event : jdbcEvents)
    {
      if (null == pStmt)
      {
        start = System.currentTimeMillis();

        //the statement is prepared from the first event's SQL clause
        String sql = event.getSqlClause();
        pStmt = conn.prepareStatement(sql);
        // start a new batch
        pStmt.clearBatch();
        
        stop = System.currentTimeMillis();
        
        duration = stop - start;

        if (duration > jdbcLogThreshold)
        {
        	LOG_RES.logger().debug("0205.0606", duration, sql);
        }
      }
      // add statement to the same transaction
      addEventToStatementBatch(event, pStmt);
    }

    // and execute the whole batch
    pStmt.executeBatch();
  }

  /**
   * @see com.zallador.pg.pgmen.events.jdbc.StatementProcessor#onReset()
   */
  @Override
  void onReset() throws SQLException
  {
    if (null != pStmt)
    {
      pStmt.clearParameters();
      pStmt.clearBatch();
    }
  }

  /**
   * Binds the event's field values, in order, to the statement parameters
   * and adds the statement to the batch.
   */
  void addEventToStatementBatch(JdbcEvent jdbcEvent, PreparedStatement pStmt) throws SQLException
  {

    int index = 1;

    // add the params based on the data types
    for (JdbcEvent.Field field : jdbcEvent.getFields())
    {
      pStmt.setObject(index++, field.getColumnValue(), field.getType());
    }

    // add to statement batch
    pStmt.addBatch();
  }

}
