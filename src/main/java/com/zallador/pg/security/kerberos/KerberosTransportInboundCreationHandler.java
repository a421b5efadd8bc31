/*
 * Runs when a service is deployed. It walks the virtual service definition down through
 * definition, inSequence, enforcement-actions, expressions, expression and params to the first
 * kerberosConfig element. Nothing happens unless that element exists, its mode is transport and it
 * has a principalPassword child. The password text must be valid base64. It is decoded, its
 * element is removed from the tree with a comment left in its place, and the plain value is stored
 * in the password manager keyed by the service name. Invalid encoding or a storing error ends
 * deployment with a DeploymentException.
 */
package com.zallador.pg.security.kerberos;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.Base64;

/**
 * ICreationHandler for inbound kerberos transport config.
 * <p>
 * At service deployment it looks up the kerberos config in the vsd and, for transport mode, moves the
 * base64 encoded principal password from the definition into the password manager.
 */
public class KerberosTransportInboundCreationHandler implements ICreationHandler {
    /**
     * The Synapse configuration namespace shared by every element QName below; only the mode
     * attribute is unqualified.
     */
    static String nsUri = "http://ws.apache.org/ns/synapse";

    private static final QName DEFINITION_QNAME = new QName(nsUri, "definition");
    private static final QName EXPRESSIONS_QNAME = new QName(nsUri, "expressions");
    private static final QName EXPRESSION_QNAME = new QName(nsUri, "expression");
    private static final QName IN_SEQUENCE_QNAME = new QName(nsUri, "inSequence");
    private static final QName ENFORCEMENT_ACTIONS_QNAME = new QName(nsUri, "enforcement-actions");
    private static final QName PARAMS_QNAME = new QName(nsUri, "params");
    private static final QName KERBEROS_CONFIG_QNAME = new QName(nsUri, "kerberosConfig");
    private static final QName MODE_QNAME = new QName("mode");
    private static final QName PRINICIPAL_PASSWORD_QNAME = new QName(nsUri, "principalPassword");

    final static PGLoggingResources LOG_RES = new PGLoggingResources(KerberosTransportInboundCreationHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();

    @Override
    public void handleCreate(OMElement vsdDefinition, Service service) throws DeploymentException {
        // Each missing level ends the handler quietly, so a definition without enforcement actions
        // deploys unchanged.
        if (vsdDefinition == null) return;
        OMElement defEl = vsdDefinition.getFirstChildWithName(DEFINITION_QNAME);
        if (defEl == null) return;
        OMElement inSequenceEl = defEl.getFirstChildWithName(IN_SEQUENCE_QNAME);
        if (inSequenceEl == null) return;
        OMElement enforcementsEl = inSequenceEl.getFirstChildWithName(ENFORCEMENT_ACTIONS_QNAME);
        if (enforcementsEl == null) return;

        // Flattens every expressions and expression element under the enforcement actions, in
        // document order, and keeps the first params element that has a kerberosConfig child; any
        // later kerberos configs are never looked at.
        Optional<OMElement> kerberosConfig = asStream(enforcementsEl.getChildrenWithName(EXPRESSIONS_QNAME))
                .filter(x -> x != null).flatMap(x -> asStream(x.getChildrenWithName(EXPRESSION_QNAME)))
                .filter(x -> x != null).flatMap(x -> asStream(x.getChildrenWithName(PARAMS_QNAME)))
                .filter(x -> x.getFirstChildWithName(KERBEROS_CONFIG_QNAME) != null)
                .map(x -> x.getFirstChildWithName(KERBEROS_CONFIG_QNAME)).findFirst();

        if (!kerberosConfig.isPresent()) return;
        OMElement kerberosConfigEl = kerberosConfig.get();
        // if mode is absent, message mode is assumed
        KerberosInfo.Mode mode = KerberosInfo.Mode.MESSAGE;
        String modeStr = kerberosConfigEl.getAttributeValue(MODE_QNAME);
        // Upper-casing lets transport or Transport map to TRANSPORT; a value naming neither mode
        // makes valueOf throw IllegalArgumentException.
        if (modeStr != null)
            mode = KerberosInfo.Mode.valueOf(modeStr.toUpperCase());
        // only transport mode is handled at deployment
        if (mode == KerberosInfo.Mode.MESSAGE) return;

        OMElement pwdEl = kerberosConfigEl.getFirstChildWithName(PRINICIPAL_PASSWORD_QNAME);
        if (pwdEl == null) return;

        // Checked before decoding, so a bad value is reported as a deployment error against the
        // service's display name.
        if (!Base64.isValidBase64Encoding(pwdEl.getText())) {
            logger.error("0070.0017", new Object[]{service.getDisplayName()});
            throw new DeploymentException(getClass(), "0070.0017", service.getDisplayName());
        }
        // The decoded bytes become a String in the platform default charset.
        String password = new String(Base64.decode(pwdEl.getText()));

        // The element is removed before storing, so the in-memory definition no longer holds the
        // password; if storing then fails, the element is still gone.
        pwdEl.detach();
        OMAbstractFactory.getOMFactory().createOMComment(kerberosConfigEl, "password element removed & stored in passman by deployment configurator");
        try {
            // Keyed by the service name, not the display name; KerberosInfo.retrievePassword must
            // be given that same name to read the password back.
            KerberosInfo.storePassword(service.getName(), password);
        } catch (Exception e) {
            logger.error("0070.0040", new Object[]{service.getDisplayName(), e.getMessage()}, e);
            throw new DeploymentException(getClass(), "0070.0040", new Object[]{service.getDisplayName(), e.getMessage()}, e);
        }
    }

    /**
     * Wraps the raw iterator in an Iterable that hands back that same iterator, so each returned
     * stream can be consumed only once.
     */
    private static Stream<OMElement> asStream(Iterator iterator) {
        Iterable<OMElement> iterable = () -> iterator;
        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
