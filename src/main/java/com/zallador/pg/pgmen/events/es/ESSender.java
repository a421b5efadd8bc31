package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.common.IESManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Delivers formatted ESEvents to the "esManager" bean, always reporting itself as active.
 */
public class ESSender extends EventSender
{
	public  static final String BEAN_NAME = "ESSender";

    /**
     * Stays null unless setIndexName is called, and it is passed on to sendToES as it is.
     */
    private String indexName;

	static final ILoggingResources LOG_RES= ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ESSender.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

    /**
     * Ctor
     */
	public ESSender()
	{
		super();
		setDestinationConfigType(DestinationConfigType.ELASTICSEARCH);
	}

	/**
	 * Setter for the pass thru to set the destination index
	 * 
	 * @param indexName
	 *            - name of the index the event to be sent will be associated w/
	 */
	public void setIndexName(String indexName)
	{
		this.indexName = indexName;
	}

	/**
	 * Getter for the pass thru for the destination index
	 * 
	 * @return the name of the destination index
	 */
	public String getIndexName()
	{
		return indexName;
	}
	
    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Left empty: delivery happens only in onSend.
     */
    @Override
    public void send(Serializable eventContent, String eventType) throws RuntimeException
    {
        // not used by this sender; events are sent through onSend
    }

    @Override
    protected void onInit() throws Exception
    {
        // nothing to do
    }

    @Override
    protected void onDestroy() throws Exception
    {
        // nothing to do
    }

    @Override
    protected void onSend(Serializable eventContent) throws Exception
    {
    	// Null content is logged and then turned into an exception under the same message key,
    	// "0205.0728".
    	if (eventContent == null) {
			LOG_RES.logger().error("0205.0728", new Object[0]);
			throw IExceptionProvider.inst().getException(null, getBundleName(), "0205.0728",
					new Object[] {}, CLASS_LOADER);
		}

        // Content that is not an ESEvent is dropped with no log and no exception.
        if (eventContent instanceof ESEvent) {
            ESEvent esEvent = (ESEvent) eventContent;
    		
			// The manager bean is looked up on every send rather than cached.
			IESManager iesManager = (IESManager)ConfigProvider.getInstance().getBeanProvider().getBean("esManager");
			iesManager.sendToES(esEvent, indexName);
    	}
    }
}
