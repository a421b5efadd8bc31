/*
 * Buffers formatted JdbcEvents per event type and writes them to the database in batches. onSend
 * hands each event to sendIt, which appends it to its type's list under a lock. Once batchSize
 * events have accumulated, sendIt detaches the list and saves it through a BatchStatementProcessor
 * outside the lock. A task scheduled every flushInterval milliseconds in the JdbcEventSenderPool
 * calls sendEvents to save whatever has collected for every type, and onDestroy does this once
 * more at shutdown. Every read or swap of the two per-type maps happens while synchronized on this
 * object.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.readers.DCIntervalPool;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

public class JdbcEventDestination extends EventSender
{
  private static final String MERANT_OEM = "webMethods";
  public static final String  BEAN_NAME = "JdbcEventSender";
  private static final String EVENT_SENDER_POOL_BEAN_NAME = "JdbcEventSenderPool";

  /**
   * Per-type count of events added since that type's list was last taken. It resets to zero
   * whenever a batch is taken.
   */
  Map<EventType, Integer>     batchCountMap = null;
  /**
   * Per-type pending events. An entry is removed when its batch is taken and is recreated by the
   * next sendIt for that type.
   */
  Map<EventType, ArrayList<JdbcEvent>> jdbcEventsMap = null;
  private DataSource          dataSource = null;
  /**
   * Event count per type that triggers an immediate save. It must be positive, since sendIt uses
   * it as a modulo divisor.
   */
  private int                 batchSize = 100;
  /**
   * Milliseconds between scheduled flushes. It is read only in onInit, so changing it afterwards
   * does not reschedule the task.
   */
  private int                 flushInterval = 3000;
  /**
   * Millisecond thresholds above which connection timings and execution timings are logged at
   * debug level.
   */
  private int                 jdbcLogThreshold = 1;
  private int                 executeLogThreshold = 100;
  private boolean             forUnitTest = false;

  public JdbcEventDestination()
  {
    setDestinationConfigType(DestinationConfigType.JDBC);

    jdbcEventsMap = new EnumMap<EventType, ArrayList<JdbcEvent>>(
          EventType.class);
    batchCountMap = new EnumMap<EventType, Integer>(EventType.class);

    // Seeds every event type with a zero count and an empty list, so the first lookups in sendIt
    // find both.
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
    else
    {
      // outside unit tests this destination is always active
      return true;
    }
  }

  /**
   * Does nothing; this class does its work in onSend.
   */
  public void send(Serializable eventContent, String eventType)
        throws PgMenException
  {
    // no-op
  }

  protected void onInit() throws Exception
  {
    DCIntervalPool pool = (DCIntervalPool) BeanConfigUtil.getInstance()
          .getBean(EVENT_SENDER_POOL_BEAN_NAME);
    // When the pool bean is missing, no periodic flush is scheduled. Events are then saved only
    // when a batch fills or at shutdown.
    if (pool == null)
    {
      LOG_RES.logger().error("0205.0602",
                  new Object[] { EVENT_SENDER_POOL_BEAN_NAME });
    }
    else
    {
      JdbcEventSender task = new JdbcEventSender();
      Schedule sched = new Schedule();
      sched.setFrequency(flushInterval);
      sched.setUnit(TimeUnit.Milliseconds);

      pool.schedule(task, sched);
    }

    LOG_RES.logger().debug("0205.0600", new Object[0]);
  }

  protected void onDestroy() throws Exception
  {
    // Saves every pending batch so buffered events are written before shutdown.
    sendEvents(); // flush events before shutdown
    LOG_RES.logger().debug("0205.0601", new Object[0]);
  }

  protected void onSend(Serializable eventContent) throws Exception
  {
    if (eventContent instanceof JdbcEvent)
    {
      JdbcEvent jdbcEvent = (JdbcEvent) eventContent;
      sendIt(jdbcEvent);
    }
    else
    {
      // Content that is not a JdbcEvent is logged and dropped.
      LOG_RES.logger().error("0205.0603", new Object[] { eventContent });
    }
  }

  private void sendIt(JdbcEvent jdbcEvent) throws SQLException
  {
    EventType eventType = jdbcEvent.getEventType();
    ArrayList<JdbcEvent> jdbcEvents = null;
    int count = 0;
    boolean readyToExecute = false;

    synchronized (this)
    {
      jdbcEvents = jdbcEventsMap.get(eventType);

      if (jdbcEvents == null)
      {
        jdbcEvents = new ArrayList<JdbcEvent>();
        jdbcEventsMap.put(eventType, jdbcEvents);
      }

      jdbcEvents.add(jdbcEvent);

      count = batchCountMap.get(eventType);
      count++;
      // With batchSize 100, the 100th event makes count 100, and 100 % 100 == 0. The list is
      // detached and the count restarts at 0.
      readyToExecute = count % batchSize == 0;

      if (readyToExecute)
      {
        // batch is full: detach it for saving
        count = 0;
        // Removing the list, rather than clearing it, lets saveBatch use it outside the lock while
        // new events go into a fresh list.
        jdbcEventsMap.remove(eventType);
      }

      batchCountMap.put(eventType, count);
    }

    if (readyToExecute)
    {
      try
      {
        // Runs without holding the lock, so other threads can keep queuing events during the
        // database write.
        saveBatch(jdbcEvents);
      }
            catch(SQLException e)
            {
                // Logs every exception in the SQLException chain. The batch is not retried.
                SQLException sqlE = e;
                do
                {
                    LOG_RES.logger().error("0205.0604", new Object[] { eventType,
                                    String.valueOf(sqlE.getErrorCode()),
                                    sqlE.getMessage() }, sqlE);
                    sqlE = sqlE.getNextException();
                } while (sqlE != null);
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
        // Takes the whole pending list and resets the count, so the next batch-size trigger counts
        // from zero. If the list was already taken, it is null and saveBatch returns at once.
        jdbcEvents = jdbcEventsMap.remove(eventType);
        batchCountMap.put(eventType, 0);
      }

      try
      {
        saveBatch(jdbcEvents);
      }
      catch(SQLException e)
      {
          // Counts the failure in the database destination metrics.
          ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.DATABASE_DESTINATION);

          SQLException sqlE = e;
          SQLException origE = sqlE;
          do
          {
              LOG_RES.logger().error("0205.0604", new Object[] { eventType,
                              String.valueOf(sqlE.getErrorCode()),
                              sqlE.getMessage() }, sqlE);
              sqlE = sqlE.getNextException();
          } while (sqlE != null);
          // Only in unit-test mode is the first exception rethrown, and that also stops the flush
          // of the remaining event types.
          if (isForUnitTest() == true)
          {
              // for tests, let the test know about this error.
              throw origE;
          }
      }
    }
  }

  private void saveBatch(ArrayList<JdbcEvent> jdbcEvents) throws SQLException
  {
    // A null or empty list returns before any connection is opened.
    int batchCount = jdbcEvents == null ? 0 : jdbcEvents.size();

    if (batchCount == 0)
    {
      return;
    }

    StatementProcessor processor = null;
    Connection conn = null;
    EventType eventType = null;
    long start = 0;
    long stop = 0;
    long duration = 0;

    int txnIsolation = -1;
    boolean isAutoCommit = false;

    try
    {
      // start measuring when a connection is obtained
      start = System.currentTimeMillis();
      conn = this.getDataSource().getConnection();

      // A read-only connection cannot take the inserts, so the batch is logged and dropped. The
      // finally block still closes the connection.
      if (conn.isReadOnly() == true)
      {
        LOG_RES.logger().error("0205.0612");
        return;
      }

      txnIsolation = conn.getTransactionIsolation();
      isAutoCommit = conn.getAutoCommit();
      // With auto-commit off, the rollback clears any uncommitted work already on the connection,
      // so the commit below covers only this batch.
      if (!isAutoCommit)
      {
        conn.rollback();
      }

      // This first timing covers getting the connection and reading its settings.
      stop = System.currentTimeMillis();
      duration = stop - start;
      if (duration > getJdbcLogThreshold())
      {
        LOG_RES.logger().debug("0205.0605", new Object[] { duration });
      }

      if (eventType == null)
      {
        // A batch always comes from one per-type list, so the first event's type stands for the
        // whole batch.
        JdbcEvent event = jdbcEvents.get(0);
        // only get eventType once
        eventType = event.getEventType();
      }
      processor = getStatementProcessor(conn, eventType);
      start = System.currentTimeMillis();
      processor.process(jdbcEvents);
      // The commit runs only after process returns. An exception skips it, and the finally block
      // closes the connection without committing.
      if (!isAutoCommit)
      {
        conn.commit();
      }
    }
    finally
    {
      if (processor != null)
      {
        try
        {
          // A reset failure is traced and ignored so that close and the connection release still
          // run.
          processor.onReset();
        }
        catch (Throwable t)
        {
          LOG_RES.logger().traceString(t.getMessage());
        }
      }
      stop = System.currentTimeMillis();
      duration = stop - start;
      // After a normal run this duration covers process and reset. On an early exit it runs from
      // before getConnection instead.
      if (duration > getExecuteLogThreshold())
      {
        LOG_RES.logger().debug("0205.0611", new Object[] { duration, batchCount, eventType,
                    isAutoCommit, txnIsolation });
      }

      // A third timing covers closing the processor and the connection.
      start = System.currentTimeMillis();
      if (processor != null)
      {
        processor.close();
      }

      try
      {
        if (conn != null)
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
          LOG_RES.logger().debug("0205.0609", new Object[] { duration });
        }
      }
    }
  }

  /**
   * Unit-test mode makes isActive defer to the base class and makes sendEvents rethrow SQL errors.
   */
  public boolean isForUnitTest()
  {
    return forUnitTest;
  }

  public void setForUnitTest(boolean flag)
  {
    forUnitTest = flag;
  }

  public DataSource getDataSource()
  {
    return dataSource;
  }

  public void setDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public int getBatchSize()
  {
    return batchSize;
  }

  public void setBatchSize(int size)
  {
    batchSize = size;
  }

  public int getFlushInterval()
  {
    return flushInterval;
  }

  public void setFlushInterval(int interval)
  {
    flushInterval = interval;
  }

  public int getJdbcLogThreshold()
  {
    return jdbcLogThreshold;
  }

  /**
   * Set the logging threshold (in ms) for saving methods.
   * 
   * @param jdbcLogThreshold
   *          minimum count to start getting timing information in ms.
   */
  public void setJdbcLogThreshold(int jdbcLogThreshold)
  {
    this.jdbcLogThreshold = jdbcLogThreshold;
  }

  public int getExecuteLogThreshold()
  {
    return executeLogThreshold;
  }

  /**
   * Set the logging threshold for executing batch statements.
   * 
   * @param executeLogThreshold
   *          minimum count to start getting timing information in ms.
   */
  public void setExecuteLogThreshold(int executeLogThreshold)
  {
    this.executeLogThreshold = executeLogThreshold;
  }

  /**
   * A new processor is created for each batch, bound to that batch's connection and event type.
   */
  private StatementProcessor getStatementProcessor(Connection conn,
        EventType eventType)
  {
    return new BatchStatementProcessor(conn, eventType, getJdbcLogThreshold());
  }

  /**
   * Scheduled task run by the pool at the configured frequency; each run saves the pending batches
   * of all event types.
   */
  private class JdbcEventSender extends DCProcessor
  {
    @Override
    protected void exec() throws Exception
    {
      sendEvents();
    }

  }
}
