package com.zallador.pg.axis2.transports;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

/**
 * A helper class used to log information about the according transport headers and data.
 */
public class TransportInformationLogger
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			TransportInformationLogger.class,
			PGLoggingResources.LoggingFacility.MED_LISTENER);

	protected static final WmJournalLogger logger = LOG_RES.logger();

	private static TransportInformationLogger _me;

	private TransportInformationLogger()
	{

	}

	public static TransportInformationLogger getInstance()
	{
		if (_me == null)
		{
			_me = new TransportInformationLogger();
		}
		return _me;
	}

    /**
     * Logs parts of the transport headers.
     * 
     * @param state The protocol state whose transport headers are logged.
     */
    public void log(ProtocolState state)
	{
		boolean isDebugEnabled = logger.isDebugEnabled();
		boolean isTraceEnabled = logger.isTraceEnabled();

		// Header logging runs only when debug or trace is on; the common headers come first, and
		// trace adds the content headers after them.
		if (isDebugEnabled || isTraceEnabled)
		{
			logCommonDebugTraceElements(state);
			if (isTraceEnabled)
			{
				logTraceOnlyElements(state);
			}
		}
	}
    
    /**
     * Logs the response code.
     * 
     * @param state The protocol state whose response code will be logged.
     */
    public void logResponse(ProtocolState state)
    {
    	if (logger.isTraceEnabled())
    	{
    		// The int code is boxed so it can be passed as a message argument, and it is written
    		// only at trace level.
    		logger.trace("0100.0005", Integer.valueOf(state.getResponseCode()));
    	}

    }

	private void logTraceOnlyElements(ProtocolState state)
	{
		String[] headersTOBeLogged =
				new String[] { "Content-Type", "Content-Length", "Content-Encoding" };
		HttpHeader reqHdr = state.getReqHdr();
		logHeaders(headersTOBeLogged, reqHdr);
	}

	private void logCommonDebugTraceElements(ProtocolState state)
	{
		HttpHeader reqHdr = state.getReqHdr();
		String[] allHeadersToBeLogged = new String[] { "Accept", "Accept-Encoding", "SOAPAction" };

		logHeaders(allHeadersToBeLogged, reqHdr);
		logger.debug("0100.0004", getMethod(state));
	}

	private void logHeaders(String[] headersToLog, HttpHeader reqHdr)
	{
		for (String header : headersToLog)
		{
			String fieldValue = reqHdr.getFieldValue(header);
			// A header missing from the request is skipped, so only headers that are present
			// produce a log line.
			if (fieldValue != null)
			{
				logger.debug("0100.0003", new Object[] { header, fieldValue });
			}
		}
	}

    // Maps the numeric request type of the request header to its HTTP method name
    private String getMethod(ProtocolState state)
    {
    	int requestType = state.getRequest().getHeader().getRequestType();
    	// Only request types 0, 1, 2 and 6 have a method name here; any other value yields null.
    	switch(requestType)
    	{
    		case 0:
    			return "GET";
    		case 1:
    			return "PUT";
    		case 2:
    			return "POST";
    		case 6:
    			return "DELETE";
    		default:
    			return null;
    	}
    }
}
