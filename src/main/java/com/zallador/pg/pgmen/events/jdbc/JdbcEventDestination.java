package com.zallador.pg.pgmen.events.jdbc;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.readers.DCIntervalPool;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class JdbcEventDestination extends EventSender
{

	private static final String MERANT_OEM = "webMethods";

	public static final String BEAN_NAME = "JdbcEventSender";

	private static final String EVENT_SENDER_POOL_BEAN_NAME = "JdbcEventSenderPool";

	Map<EventType, Integer> batchCountMap = null;

	Map<EventType, ArrayList<JdbcEvent>> jdbcEventsMap = null;

	private DataSource dataSource = null;

	private int batchSize = 100;

	private int flushInterval = 3000; //millisecond

	private int jdbcLogThreshold = 1; //millisecond

	private int executeLogThreshold = 100; //millisecond

	private boolean forUnitTest = false;

	public JdbcEventDestination()
	{
		setDestinationConfigType(DestinationConfigType.JDBC);
		this.jdbcEventsMap = new HashMap<EventType, ArrayList<JdbcEvent>>();
		this.batchCountMap = new HashMap<EventType, Integer>();
		for (EventType eventType : EventType.values())
		{
			batchCountMap.put(eventType, 0);
			jdbcEventsMap.put(eventType, new ArrayList<JdbcEvent>());
		}
	}

	@Override
	public boolean isActive()
	{
		if (isForUnitTest())
		{
			return super.isActive();
		}
		return ConfigManager.inst().getEdaConfigurationBean().is_emitToSqlEP();
	}

	@Override
	protected void onInit() throws Exception
	{
		// grab a time keeper to send the events periodically
		DCIntervalPool pool = (DCIntervalPool) ConfigUtil.getInstance().getBean(EVENT_SENDER_POOL_BEAN_NAME);
		if (null == pool)
		{
			LOG_RES.logger().error("0205.0602", new Object[] { EVENT_SENDER_POOL_BEAN_NAME });
		}
		else
		{
			// then schedule the time keeper to send the events
			JdbcEventSender task = new JdbcEventSender();
			Schedule sched = new Schedule();
			sched.setFrequency(flushInterval);
			sched.setUnit(TimeUnit.Milliseconds);

			pool.schedule(task, sched);
		}

		LOG_RES.logger().debug("0205.0600");
	}

	@Override
	protected void onDestroy() throws Exception
	{
		// try to send last pending batch.
		sendEvents();

		LOG_RES.logger().debug("0205.0601");
	}

	@Override
	protected void onSend(Serializable eventContent) throws Exception
	{
		if (eventContent instanceof JdbcEvent)
		{
			JdbcEvent jdbcEvent = (JdbcEvent) eventContent;
			sendIt(jdbcEvent);
		}
		else
		{
			LOG_RES.logger().error("0205.0603", new Object[] { eventContent });
		}
	}

	//-------------------- private methods ---------------------------

	private void sendIt(JdbcEvent jdbcEvent) throws SQLException
	{
		EventType eventType = jdbcEvent.getEventType();
		ArrayList<JdbcEvent> jdbcEvents = null;
		boolean readyToExecute = false;

		synchronized (this)
		{
			jdbcEvents = jdbcEventsMap.get(eventType);
			if (null == jdbcEvents)
			{
				jdbcEvents = new ArrayList<JdbcEvent>();
				jdbcEventsMap.put(eventType, jdbcEvents);
			}

			//add to event bucket for a particular event type
			jdbcEvents.add(jdbcEvent);

			//increment batch counter for a particular event type
			int count = batchCountMap.get(eventType) + 1;
			//let caller knows when it's time to execute
			readyToExecute = ((count % batchSize) == 0);
			//reset count after it's ready to execute
			if (readyToExecute)
			{
				count = 0;
				jdbcEventsMap.remove(eventType);
			}
			batchCountMap.put(eventType, count);
		}

		if (readyToExecute)
		{
			try
			{
				//execute when it's ready and this is outside of the synchronized block so that receiving method
				//can still add new event to a new bucket while this batch is still working.
				saveBatch(jdbcEvents);
			}
			catch (SQLException e)
			{
				//log all nested errors
				SQLException sqlE = e;

				do
				{
					LOG_RES.logger().error("0205.0604",
							new Object[] { eventType, sqlE.getErrorCode() + "", sqlE.getMessage() }, sqlE);
					sqlE = sqlE.getNextException();
				}
				while (null != sqlE);
			}
		}
	}

	private void sendEvents() throws SQLException
	{
		ArrayList<JdbcEvent> jdbcEvents = null;
		for (EventType eventType : EventType.values())
		{
			synchronized (this)
			{
				jdbcEvents = jdbcEventsMap.remove(eventType);
				batchCountMap.put(eventType, 0);
			}

			try
			{
				saveBatch(jdbcEvents);
			}
			catch (SQLException e)
			{
				//log all nested errors
				SQLException sqlE = e;
				SQLException origE = sqlE;

				do
				{
					LOG_RES.logger().error("0205.0604",
							new Object[] { eventType, sqlE.getErrorCode() + "", sqlE.getMessage() }, sqlE);
					sqlE = sqlE.getNextException();
				}
				while (null != sqlE);

				// propagate the original exception
				if (isForUnitTest()) {
					throw origE;
				}
			}
		}
	}

	private void saveBatch(ArrayList<JdbcEvent> jdbcEvents) throws SQLException
	{
		int batchCount = (null == jdbcEvents ? 0 : jdbcEvents.size());

		if (0 == batchCount)
		{
			//no events to save.
			return;
		}
		
		StatementProcessor processor = null;
		Connection conn = null;
		EventType eventType = null;
		
		long start = 0, stop = 0, duration = 0;
		int txnIsolation = -1;
		boolean isAutoCommit = false;

		try
		{
			start = System.currentTimeMillis();
			
			conn = getDataSource().getConnection();

			if (isForUnitTest() && conn instanceof ExtEmbeddedConnection)
			{
				// unlock the OEM-embedded driver connection
				((ExtEmbeddedConnection) conn).unlock(MERANT_OEM);
			}
			
			if (conn.isReadOnly())
			{
				LOG_RES.logger().error("0205.0612");
				
				return;
			}

			txnIsolation = conn.getTransactionIsolation();
			isAutoCommit = conn.getAutoCommit();
			
			if (!isAutoCommit) {
				conn.rollback(); //discard any pending work on the connection
			}
			
			stop = System.currentTimeMillis();
			
			duration = stop - start;

			if (duration > getJdbcLogThreshold())
			{
				LOG_RES.logger().debug("0205.0605", duration);
			}
			
			if (null == eventType)
			{
				eventType = jdbcEvents.get(0).getEventType();
			}
			
			processor = getStatementProcessor(conn, eventType );

			start = System.currentTimeMillis();
			
			processor.process(jdbcEvents);

			if (!isAutoCommit) {
				conn.commit();
			}
			
		}
		finally
		{
			if (null != processor)
			{
				processor.onReset();
			}

			stop = System.currentTimeMillis();
			
			duration = stop - start;

			if (duration > getExecuteLogThreshold())
			{
				LOG_RES.logger().debug("0205.0611", duration, batchCount, eventType, isAutoCommit, txnIsolation);
			}

			start = System.currentTimeMillis();
			
			if (null != processor)
			{
				processor.close();
			}
			try
			{
				if (null != conn)
				{
					conn.close();
				}
			}
			catch (Throwable t)
			{
				LOG_RES.logger().trace("0205.0608", new Object[] { eventType, t.getMessage() }, t);
			}
			finally
			{
				stop = System.currentTimeMillis();
				
				duration = stop - start;

				if (duration > getJdbcLogThreshold())
				{
					LOG_RES.logger().debug("0205.0609", duration);
				}
			}
			
			
		}

	}

	/**
	 * @return the forUnitTest
	 */
	public boolean isForUnitTest()
	{
		return forUnitTest;
	}

	/**
	 * @param forUnitTest the forUnitTest to set
	 */
	public void setForUnitTest(boolean forUnitTest)
	{
		this.forUnitTest = forUnitTest;
	}

	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource()
	{
		return dataSource;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	/**
	 * @return the batchSize
	 */
	public int getBatchSize()
	{
		return batchSize;
	}

	/**
	 * @param batchSize the batchSize to set
	 */
	public void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}

	/**
	 * @return the flushInterval
	 */
	public int getFlushInterval()
	{
		return flushInterval;
	}

	/**
	 * @param flushInterval the flushInterval to set
	 */
	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	/**
	 * @return the jdbcLogThreshold
	 */
	public int getJdbcLogThreshold()
	{
		return jdbcLogThreshold;
	}

	/**
	 * @param jdbcLogThreshold the jdbcLogThreshold to set
	 */
	public void setJdbcLogThreshold(int jdbcLogThreshold)
	{
		this.jdbcLogThreshold = jdbcLogThreshold;
	}

	/**
	 * @return the executeLogThreshold
	 */
	public int getExecuteLogThreshold()
	{
		return executeLogThreshold;
	}

	/**
	 * @param executeLogThreshold the executeLogThreshold to set
	 */
	public void setExecuteLogThreshold(int executeLogThreshold)
	{
		this.executeLogThreshold = executeLogThreshold;
	}

	private StatementProcessor getStatementProcessor(Connection conn, EventType eventType)
	{
		return new BatchStatementProcessor(conn, eventType, getJdbcLogThreshold());
	}

	//------------------- inner classes --------------------------------
	private class JdbcEventSender extends DCProcessor
	{
		@Override
		protected void exec() throws Exception
		{
			JdbcEventDestination.this.sendEvents();
		}
	}

}
