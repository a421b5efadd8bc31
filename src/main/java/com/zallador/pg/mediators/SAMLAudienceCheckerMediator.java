/*
 * Checks that a SOAP request carrying a SAML 2.0 assertion is addressed to one of the configured
 * audiences. getAudienceURIsFromRequest reads the first WS-Security header's first assertion and
 * turns each Conditions element into an AudienceURIConditions entry. It uses isValidCondition to
 * leave out the audience list of any condition outside its time window. mediate then requires
 * every entry to be satisfied by at least one configured AudienceURI. A request with no header,
 * Security element or assertion yields an empty list and passes, while any exception, such as a
 * date that will not parse, makes mediate return false.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class SAMLAudienceCheckerMediator extends AbstractMediator {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(SAMLAudienceCheckerMediator.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Configured audiences that each request URI is matched against; with an empty list no request
     * URI can match, so any entry that carries URIs fails.
     */
    private final ArrayList<AudienceURI> audienceURIList;
    // Saml constants

    public static final QName Secuity_Q = new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
    /**
     * Only the SAML 2.0 assertion namespace is looked for, so a request whose Security header
     * holds only a SAML 1.x assertion is treated as having none and passes.
     */
    public static final QName Assertion_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
    /**
     * Both validity attribute names are read without a namespace from each Conditions element.
     */
    private static final String SAML_VALID_NOT_ON_AND_AFTER_ATTRIBUTE = "NotOnOrAfter";
    private static final String SAML_VALID_NOT_BEFORE_ATTRIBUTE = "NotBefore";
    public static final QName Conditions_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
    public static final QName AudienceRestriction_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion",
            "AudienceRestriction");
    public static final QName Audience_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Audience");

    public SAMLAudienceCheckerMediator(ArrayList<AudienceURI> audienceURIList) {
        this.audienceURIList = audienceURIList;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        // Starts true so a request with no conditions passes; it ends false only when some entry
        // is left unsatisfied or an exception occurs.
        boolean result = true;
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(SAMLAudienceCheckerMediator.class
                .getSimpleName())) {
            ArrayList<AudienceURIConditions> audienceUrisFromRequest = getAudienceURIsFromRequest(synCtx);
            tracer.input("audienceURIList", () -> audienceURIList);
            tracer.input("audienceUrisFromRequest", () -> audienceUrisFromRequest);
            // Every entry must be satisfied, and the first unsatisfied one ends the loop. Example:
            // entries {A} and {B, C} with configured [C]: A matches nothing, so the result is
            // false and the second entry is never checked.
            Iterator<AudienceURIConditions> conditionsItr = audienceUrisFromRequest.iterator();
            while (conditionsItr.hasNext()) {
                AudienceURIConditions conditions = conditionsItr.next();
                ArrayList<String> audienceuris = conditions.getAudienceuris();
                // Within one entry any single URI matching any configured URI is enough; the false
                // set on each mismatch is provisional and is overwritten by a later match or
                // settled by the isSatisfied check below.
                for (String uri : audienceuris) {
                    for (AudienceURI configuredUri : audienceURIList) {
                        if (configuredUri.match(uri)) {
                            conditions.setSatisfied(true);
                            result = true;
                            break;
                        } else {
                            result = false;
                        }
                    }
                    // Once one URI of this entry matched, its remaining URIs are not checked.
                    if (conditions.isSatisfied()) {
                        break;
                    }
                }
                // An entry with no URIs keeps whatever satisfied state it was built with, which is
                // true when its Conditions had no AudienceRestriction.
                if (!conditions.isSatisfied()) {
                    result = false;
                    break;
                }
            }
            if (!result) {
                logger.error("0102.0012");
            }
        } catch (Exception exception) {
            // A ClassCastException for a non-Axis2 context or a ParseException from
            // isValidCondition ends up here and rejects the request.
            result = false;
            logger.error("0102.0013", exception);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<AudienceURIConditions> getAudienceURIsFromRequest(MessageContext synCtx) throws Exception {
        ArrayList<AudienceURIConditions> conditionsList = new ArrayList<>();

        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        SOAPHeader header = mc.getEnvelope().getHeader();
        // A message without a SOAP header is treated like one without a Security element.
        OMElement security = header == null ? null : header.getFirstChildWithName(Secuity_Q);
        if (security == null) {
            return conditionsList;
        }

        OMElement assertion = security.getFirstChildWithName(Assertion_Q);
        if (assertion == null) {
            return conditionsList;
        }

        // Every Conditions child of the assertion gets one entry in the returned list, in document
        // order, so mediate checks all of them.
        Iterator<OMElement> conditionsElItr = assertion.getChildrenWithName(Conditions_Q);
        while (conditionsElItr.hasNext()) {
            OMElement condtionsEl = conditionsElItr.next();
            if (condtionsEl != null) {
                String validNotBeforeDate = condtionsEl.getAttributeValue(new QName(SAML_VALID_NOT_BEFORE_ATTRIBUTE));
                String validNotOnAndAfter = condtionsEl
                        .getAttributeValue(new QName(SAML_VALID_NOT_ON_AND_AFTER_ATTRIBUTE));
                // A Conditions element outside its validity window still adds an entry, but one
                // with no URIs and the class's default satisfied state, rather than being skipped.
                if (isValidCondition(validNotBeforeDate, validNotOnAndAfter, mc)) {
                    AudienceURIConditions conditions = new AudienceURIConditions();
                    Iterator<OMElement> audienceRestricitonElItr = condtionsEl
                            .getChildrenWithName(AudienceRestriction_Q);
                    // Only the first AudienceRestriction is read; one with no Audience children
                    // gives an entry with no URIs that this code does not mark satisfied.
                    if (audienceRestricitonElItr.hasNext()) {
                        Iterator<OMElement> audienceElItr = audienceRestricitonElItr.next()
                                .getChildrenWithName(Audience_Q);
                        while (audienceElItr.hasNext()) {
                            OMElement audienceEl = audienceElItr.next();
                            // getText returns the element's text as written, so any surrounding
                            // whitespace stays part of the URI handed to match.
                            String audienceUri = audienceEl.getText();
                            conditions.addAudienceUri(audienceUri);

                        }
                    } else {
                        // A Conditions element with no AudienceRestriction sets no audience limit
                        // and counts as satisfied outright.
                        conditions.setSatisfied(true);
                    }
                    conditionsList.add(conditions);
                } else {
                    conditionsList.add(new AudienceURIConditions());
                }

            }
        }

        return conditionsList;
    }

    /**
     * True when the current time is strictly after NotBefore and strictly before NotOnOrAfter; a
     * null bound leaves that side open, so both null gives true, and a time exactly equal to
     * NotBefore gives false.
     */
    public boolean isValidCondition(String fromDate, String toDate, org.apache.axis2.context.MessageContext mc)
            throws Exception {
        Date dt = new Date();
        // Built per call because SimpleDateFormat is not thread-safe. The pattern has no zone or
        // fraction and parse reads only the leading text, so a value ending T10:00:00.500Z is read
        // as 10:00:00 UTC with the rest ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An unparseable bound throws ParseException, which propagates to mediate and fails the
        // request.
        return (fromDate == null || dt.after(dateFormat.parse(fromDate)))
                && (toDate == null || dt.before(dateFormat.parse(toDate)));

    }
}
