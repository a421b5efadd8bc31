/*
 * Builds a CacheServiceResultMediator from a cache-service-result element. createMediator reads
 * the ttl, max-payload-size and max-no-elements children, then builds a tree of criteria: one
 * any-group holding all-groups, each holding single criteria. createCacheCriteria makes each
 * criterion from an xpath, header or path child, with processXPath and verifyXPath checking the
 * expression and gathering namespaces. setWhitelistValuesIfPresent and generateWhitelist attach
 * the allowed values. Settings are logged with the service display name as they are read.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.CacheCriteria;
import com.zallador.pg.mediators.CacheCriteriaAll;
import com.zallador.pg.mediators.CacheCriteriaAny;
import com.zallador.pg.mediators.CacheServiceResultMediator;
import com.zallador.pg.mediators.HeaderCacheCriteria;
import com.zallador.pg.mediators.PathCacheCriteria;
import com.zallador.pg.mediators.XpathCacheCriteria;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * This is a MediatorFactory. This class helps to create an instance of
 * {@link CacheServiceResultMediator}
 *
 * <pre>
 * &lt;cache-service-result&gt;
 *    &lt;ttl&gt;TTL end point value&lt;/ttl&gt;
 *    &lt;max-no-elements&gt;Maximum no of elements in cache&lt;/max-no-elements&gt;
 *    &lt;max-payload-size&gt;Maximum payload size in kB&lt;/max-payload-size&gt;
 *    &lt;cache-criterias-any&gt;
 *      &lt;cache-criterias-all&gt;
 *        &lt;cache-criteria&gt;
 *          &lt;xpath expression="//ns1:cat/ns1:type/text()"&gt;
 *              &lt;namespace prefix="ns1" uri="http://www.example.org/animals"/&gt;
 *          &lt;/xpath&gt;
 *          &lt;values&gt;
 *         &lt;value&gt;smart&lt;/value&gt;
 *         &lt;value&gt;rich&lt;/value&gt;
 *         &lt;value&gt;expensive&lt;/value&gt;
 *       &lt;/values&gt;
 *         &lt;/cache-criteria&gt;
 *        &lt;cache-criteria&gt;
 *         &lt;path/&gt;
 *       &lt;/cache-criteria&gt;
 *    &lt;/cache-criterias-all&gt;
 *    &lt;/cache-criterias-any&gt;
 * &lt;/cache-service-result&gt;
 * </pre>
 */
public class CacheServiceResultMediatorFactory implements MediatorFactory {

    /**
     * This is the tag returned by getTagQName, so createMediator is handed the
     * cache-service-result element itself.
     */
    private static final QName CACHESERVICERESULT_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
            "cache-service-result");

    private static final QName CACHECRITERIASANY_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
            "cache-criterias-any");
    private static final QName CACHECRITERIASALL = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
            "cache-criterias-all");

    private static final QName CACHECRITERIA_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "cache-criteria");
    private static final QName HEADER_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "header");
    private static final QName PATH_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "path");
    private static final QName VALUES_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "values");
    private static final QName VALUE_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "value");
    /**
     * Like the expression, prefix and uri attributes, the header name attribute is matched without
     * a namespace, while the child elements are matched in the synapse namespace.
     */
    private static final QName NAME_Q = new QName("name");

    private static final QName XPATH_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "xpath");

    private static final QName EXPRESSION_Q = new QName("expression");
    private static final QName NS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "namespace");
    private static final QName PREFIX_ATTR_Q = new QName("prefix");
    private static final QName URI_ATTR_Q = new QName("uri");

    private static final QName TTL_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "ttl");
    private static final QName MAX_NO_ELEMENTS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "max-no-elements");
    private static final QName MAX_PAYLOAD_SIZE = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "max-payload-size");

    /**
     * Messages are looked up by code under the mediators facility, with this factory's class as
     * the source.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(CacheServiceResultMediatorFactory.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
    private final WmJournalLogger log = LOG_RES.logger();

    /**
     * This method will create an instance of {@link CacheServiceResultMediator}
     *
     * @param elem
     *            representing the OMElement of the XML configuration
     * @param props
     *            properties of the mediators
     *
     * @return the configured {@link CacheServiceResultMediator}
     */
    @Override
    public Mediator createMediator(final OMElement elem, final Properties props) {

        // props is read before the null check on elem, so it must be non-null even when there is
        // no configuration element.
        final CacheServiceResultMediator mediator = new CacheServiceResultMediator();
        final String serviceName = props.getProperty("VirtualService_Name");
        final String serviceDisplayName = props.getProperty("VirtualService_Display_Name");

        // The header and path criteria log this name, while the ttl, payload and xpath messages
        // log the display name.
        mediator.setVirtualServiceName(serviceName);

        // With a null element the mediator keeps only the service name and has no any-group set.
        if (elem != null) {
            final OMElement ttlElement = elem.getFirstChildWithName(TTL_Q);
            if (ttlElement != null) {
                final String ttl = ttlElement.getText();
                // The ttl is passed on as raw text, with no parsing here.
                mediator.setTtl(ttl);
                log.info("0070.0106", new Object[] { ttl, serviceDisplayName });
            }
            final OMElement maxPayLoadSizeElement = elem.getFirstChildWithName(MAX_PAYLOAD_SIZE);
            if (maxPayLoadSizeElement != null) {
                final String maxPayLoadSize = maxPayLoadSizeElement.getText();
                // Integer.parseInt throws NumberFormatException on text such as " 64" or "64kB",
                // which aborts the build.
                mediator.setPayloadSizeInKB(Integer.parseInt(maxPayLoadSize));
                log.info("0070.0107", new Object[] { maxPayLoadSize, serviceDisplayName });
            }
            // This value is set on the mediator but not logged, unlike ttl and payload size.
            final OMElement maxNoOfElementsElement = elem.getFirstChildWithName(MAX_NO_ELEMENTS_Q);
            if (maxNoOfElementsElement != null) {
                final String maxNoOfElements = maxNoOfElementsElement.getText();
                mediator.setMaxNoElements(Integer.parseInt(maxNoOfElements));
            }

            // The any-group is set before anything is parsed, so a configuration without
            // cache-criterias-any still leaves an empty group on the mediator.
            CacheCriteriaAny criteriaAny = new CacheCriteriaAny();
            mediator.setAnyCriteria(criteriaAny);
            final Iterator<OMElement> cacheCriteriaAny = elem.getChildrenWithName(CACHECRITERIASANY_Q);
            // Only the first cache-criterias-any element is read; any further ones are ignored.
            if (cacheCriteriaAny.hasNext()){
            final OMElement cacheCriteriaAnyElemItr = cacheCriteriaAny.next();
            // Every child element is treated as an all-group whatever its name, because
            // getChildElements does no name filtering.
            final Iterator<OMElement> cacheCriteriaAnyItr = cacheCriteriaAnyElemItr.getChildElements();
            while (cacheCriteriaAnyItr.hasNext()) {

                final OMElement criteriaAllElement = cacheCriteriaAnyItr.next();

                CacheCriteriaAll cacheCriteriaAll = createCriterialAll(criteriaAllElement, mediator, serviceDisplayName);
                criteriaAny.addCriteriaAll(cacheCriteriaAll);

            }
            }
        }
        return mediator;
    }

    /**
     * Collects only the cache-criteria children of one all-group; other children are skipped, and
     * an all-group with none of them stays empty.
     */
    private CacheCriteriaAll createCriterialAll(OMElement CacheCriteriaAllElement, CacheServiceResultMediator mediator,
            String vsDisplayName) {
        CacheCriteriaAll criteriaAll = new CacheCriteriaAll();
        final Iterator<OMElement> criteriaItr = CacheCriteriaAllElement.getChildrenWithName(CACHECRITERIA_Q);
        while (criteriaItr.hasNext()) {
            final OMElement criteriaElement = criteriaItr.next();
            CacheCriteria criteria = createCacheCriteria(criteriaElement, mediator, vsDisplayName);
            criteriaAll.addCriteria(criteria);
        }
        return criteriaAll;
    }

    /**
     * Picks one kind of criterion per cache-criteria element, checked in the order xpath, header,
     * path. An element holding both xpath and header becomes an xpath criterion, and the header is
     * ignored.
     */
    private CacheCriteria createCacheCriteria(OMElement cacheCriteriaElement, CacheServiceResultMediator mediator,
            String vsDisplayName) {

        CacheCriteria criteria = null;

        final OMElement xpathElement = cacheCriteriaElement.getFirstChildWithName(XPATH_Q);
        final OMElement headerElement = cacheCriteriaElement.getFirstChildWithName(HEADER_Q);
        final OMElement pathElement = cacheCriteriaElement.getFirstChildWithName(PATH_Q);
        if (xpathElement != null) {
            criteria = new XpathCacheCriteria();
            Map<String, String> nsMap = new HashMap<String, String>();
            // The empty map is filled by processXPath as a second output next to the returned
            // expression.
            String xpathExpr = processXPath(xpathElement, nsMap);
            ((XpathCacheCriteria) criteria).setXpathExpr(xpathExpr);
            ((XpathCacheCriteria) criteria).setxPathNSMap(nsMap);
            String whitelist = setWhitelistValuesIfPresent(criteria, cacheCriteriaElement);
            log.info("0070.0108", new Object[] { xpathExpr, whitelist, vsDisplayName });
        } else if (headerElement != null) {
            criteria = new HeaderCacheCriteria();
            String name = headerElement.getAttributeValue(NAME_Q);
            ((HeaderCacheCriteria) criteria).setName(name);
            String whitelist = setWhitelistValuesIfPresent(criteria, cacheCriteriaElement);
            log.info("0070.0109", new Object[] { name, whitelist, mediator.getVirtualServiceName() });
        } else if (pathElement != null) {
            criteria = new PathCacheCriteria();
            log.info("0070.0110", new Object[] { mediator.getVirtualServiceName() });
        }

        // This is null when none of the three children is present.
        return criteria;
    }

    /**
     * This is to extract the xpath expression and namespace definitions to set
     * it to the CacheServiceResultMediator
     *
     * @param xpathElement
     *            The element having the xpath
     * @param nsMap
     *            The map receiving the namespace prefixes and URIs
     * @return The xpath expression
     */
    private String processXPath(final OMElement xpathElement, Map<String, String> nsMap) {

        // A missing expression attribute gives null here, which is then passed to verifyXPath.
        String xpathExpr = xpathElement.getAttributeValue(EXPRESSION_Q);

        // The expression is checked before any namespace is read, so a bad expression throws
        // before the map gets any entries.
        verifyXPath(xpathExpr);


        final Iterator<OMElement> nsIter = xpathElement.getChildrenWithName(NS_Q);
        while (nsIter.hasNext()) {
            final OMElement nsEl = nsIter.next();
            final String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
            final String uri = nsEl.getAttributeValue(URI_ATTR_Q);
            // A repeated prefix overwrites the earlier entry in the HashMap, so the last
            // declaration wins.
            nsMap.put(prefix, uri);
            log.debug("0070.0028", new Object[] { prefix, uri });
        }
        return xpathExpr;
    }

    /**
     * This is to find out whether the configured xpath expression is valid
     *
     * @param xpathExpr
     *            The xpath expression
     * @throws DeploymentException
     *             if the provided xpath expression is invalid
     */
    private void verifyXPath(final String xpathExpr) {
        try {
            // The compiled object is thrown away; the constructor is used only to parse the
            // expression.
            new SynapseXPath(xpathExpr);
        } catch (final JaxenException e) {
            log.error("0070.0029", new Object[] { xpathExpr, e.toString() }, e);
            // The parse error is both logged and rethrown as DeploymentException with the same
            // code, which stops the mediator from being built.
            throw new DeploymentException(this.getClass(), "0070.0029", xpathExpr, e.toString(), e);
        }
    }

    /**
     * A list is always set on the criterion, and it is empty when there is no values element. The
     * list is returned joined with ", " for the log, so smart and rich give "smart, rich", and an
     * empty list gives an empty string.
     */
    private String setWhitelistValuesIfPresent(CacheCriteria criteria, OMElement cacheCriteriaElement) {

        ArrayList<String> whitelist = new ArrayList<String>();
        final OMElement whiteListElement = cacheCriteriaElement.getFirstChildWithName(VALUES_Q);
        if (whiteListElement != null) {
            whitelist = generateWhitelist(whiteListElement);
        }

        criteria.setWhiteListOfAllowedValues(whitelist);
        return StringUtils.join(whitelist, ", ");
    }

    /**
     * This is to collect the texts of the value elements as the list of allowed
     * values.
     *
     * @param whiteListElement
     *            The element having the values
     * @return The allowed values
     */

    private ArrayList<String> generateWhitelist(final OMElement whiteListElement) {
        ArrayList<String> whitelist = new ArrayList<String>();

        // Values keep their document order and duplicates are kept; the text is stored as read,
        // without trimming.
        Iterator<OMElement> whitelistItr = whiteListElement.getChildrenWithName(VALUE_Q);
        while (whitelistItr.hasNext()) {
            OMElement valueElement = whitelistItr.next();
            String value = valueElement.getText();
            whitelist.add(value);
        }

        return whitelist;
    }

    @Override
    public QName getTagQName() {
        return CACHESERVICERESULT_Q;
    }
}
