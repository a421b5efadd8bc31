package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axis2.client.Options;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/*
 * This mediator processes the GZIP flag in Content-Encoding header 
 * of the incoming request for compression before
 * consumer call. Any other Content-Encoding header is removed.
 */
@SupportedServiceTypes({
    ServiceType.SOAP,
    ServiceType.REST_IN_SOAP_STACK,
    ServiceType.REST,
    ServiceType.ODATA
})
public class RequestCompressorMediator extends CompressorBase 
{ 
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RequestCompressorMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private static final WmJournalLogger log = LOG_RES.logger();
	/* unique id generator */
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@Override
	public boolean mediate(MessageContext synCtx) 
	{
		try 
		{
			// No header means nothing is changed. Only an exact, case-sensitive "gzip" is
			// processed; values such as "GZIP" or "gzip, deflate" cause the header to be removed.
			String requestEncodingType = getRequestHeader(synCtx, "Content-Encoding");
			if (requestEncodingType != null)
			{
				if (requestEncodingType.equals("gzip"))
				{
					processGZIP(synCtx);
				} else
				{
					removeContentEncodingHeader(synCtx);
				}
			}
		} catch (Exception e) 
		{
			// Failures are only logged at debug level, and mediation continues.
			log.debug("0070.0075", pgUgen.getCorrelationIDFromMsgCntx(synCtx), e);
		}
		return true;
	}

	/*
	 * For GZIP compression we set the options to accept a gzip response
	 * and to gzip the request. Outside Axis2 they are set as
	 * message context properties.
	 */
	private static void processGZIP(MessageContext synCtx) 
	{
		if (synCtx instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
			Options options = mc.getOptions();
			// Creates Options when none are present, so the gzip settings are not lost.
			if (options == null) {
				options = new Options();
				mc.setOptions(options);
			}
			options.setProperty("transport.http.acceptGzip", Boolean.TRUE);
			options.setProperty("transport.http.gzipRequest", Boolean.TRUE);
		}
		else {
			// Contexts outside Axis2 get the same keys as message context properties.
			synCtx.setProperty("transport.http.acceptGzip", Boolean.TRUE);
			synCtx.setProperty("transport.http.gzipRequest", Boolean.TRUE);
		}
	}

}
