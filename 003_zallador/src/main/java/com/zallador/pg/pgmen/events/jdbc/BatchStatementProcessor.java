/*
 * Runs a list of JDBC events as one batch through the prepared statement held in the inherited
 * pStmt field. onProcess fills and runs the batch, and onReset empties it but keeps the statement
 * for reuse.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.utils.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

class BatchStatementProcessor extends StatementProcessor {

	BatchStatementProcessor(Connection conn, EventType eventType,int jdbcLoggerThreshold) {
		super(conn, eventType,jdbcLoggerThreshold);
	}
	
	@Override
	void onProcess(ArrayList<JdbcEvent> jdbcEvents) throws SQLException {
		
		if (CollectionUtils.isEmpty(jdbcEvents))
		{
			return;
		}
		
		String sql;
		long start = 0L, stop = 0L, duration = 0L;

		for (JdbcEvent event: jdbcEvents)
		{
			// The SQL is prepared only while pStmt is unset, taken from the first event. Later
			// events reuse it, so all events in one call must share that SQL.
			if (pStmt == null)
			{
				start = System.currentTimeMillis();
				sql = event.getSqlClause();
				pStmt = conn.prepareStatement(sql);
				pStmt.clearBatch();
				
				stop = System.currentTimeMillis();
				duration = stop - start;
				
				// Prepares slower than the threshold, in milliseconds, are logged at debug.
				if (duration > jdbcLogThreshold)
				{
					LOG_RES.logger().debug("0205.0606", duration, sql);
				}
				
			}			
			
			addEventToStatementBatch(event, pStmt);	
		}

		pStmt.executeBatch();		
	}
	
	@Override
	void onReset() throws SQLException {
		if (pStmt != null)
		{
			pStmt.clearParameters();
			pStmt.clearBatch();
		}
	}
		
		
	void addEventToStatementBatch (JdbcEvent jdbcEvent, PreparedStatement pStmt) throws SQLException{

		int index = 1;
		for (JdbcEvent.Field field : jdbcEvent.getFields()) 
		{						
			// Fields bind in iteration order from parameter 1, so their order must match the SQL
			// placeholders.
			pStmt.setObject(index++, field.getColumnValue(), field.getType());
		}

		pStmt.addBatch();
	}
}
