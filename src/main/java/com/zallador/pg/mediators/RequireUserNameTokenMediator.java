/*
 * Checks a SOAP request's header with a UsernameTokenValidator and returns the outcome as the
 * mediation result. The validator is built once in the constructor. If building it fails, the
 * error is logged and the field stays null. Each call serialises the SOAP header to text and hands
 * it to the validator. A missing header, an invalid token or any exception during validation
 * returns false. The correlation id is only resolved when debug logging is on.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.UsernameTokenValidator;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.xpath.XPathExpressionException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.xml.sax.InputSource;

@SupportedServiceTypes({ServiceType.SOAP,
        ServiceType.REST_IN_SOAP_STACK})
public class RequireUserNameTokenMediator extends AbstractMediator {

    static final PGLoggingResources LOG_RES = new PGLoggingResources(
            RequireUserNameTokenMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);

    static WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    // Still "" when the constructor logs, so that error entry carries no correlation id. The local
    // variable in mediate shadows it.
    private static String corrId = "";
    UsernameTokenValidator utValidator;

    public RequireUserNameTokenMediator() {
        try {
            utValidator = new UsernameTokenValidator();
        } catch (XPathExpressionException e) {
            logger.error("0070.0039", new Object[]{corrId, e.getMessage()}, e);
        }
    }

    @Override
    public boolean mediate(MessageContext msgCtx) {
        boolean isOk = false;
        // Stays "" unless debug logging is on and the context is an Axis2MessageContext, so the
        // error log below may carry an empty id.
        String corrId = "";
        if ((logger.isDebugEnabled()) && (msgCtx != null)) {
            if (msgCtx instanceof Axis2MessageContext) {
                Axis2MessageContext axis2MC = (Axis2MessageContext) msgCtx;
                corrId = pgUgen.getCorrelationIDFromMsgCntx(axis2MC.getAxis2MessageContext());
            }
        }
        SOAPEnvelope soapEnv = msgCtx.getEnvelope();
        SOAPHeader header = soapEnv.getHeader();
        if (header != null) {

            // The header is re-serialised with the platform default charset, and the validator
            // reads that text rather than the live object model.
            InputStream is = new ByteArrayInputStream(header.toString().getBytes());
            InputSource src = new InputSource(is);
            try {
                isOk = utValidator.isValid(src);
                if (logger.isDebugEnabled())
                    logger.debug("0070.0125", new Object[]{corrId, isOk});
            } catch (Exception e) {
                String endPoint = null;
                if (msgCtx.getTo() != null)
                    endPoint = msgCtx.getTo().getAddress();
                logger.error("0070.0042",
                        new Object[]{corrId, endPoint, e.getMessage()}, e);
            }

        }
        return isOk;
    }

}
