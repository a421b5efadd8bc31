/*
 * Builds a CacheServiceResultMediator from a cache-service-result configuration element.
 * createMediator reads the ttl, max-payload-size and max-no-elements children, then walks the
 * first cache-criterias-any element, where each child element becomes a CacheCriteriaAll.
 * createCriterialAll turns each cache-criteria child into one criterion through
 * createCacheCriteria, which builds an xpath, header or query criterion and attaches an optional
 * whitelist of allowed values. XPath criteria also get a prefix-to-URI namespace map read by
 * processXPath.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.CacheCriteria;
import com.zallador.pg.mediators.CacheCriteriaAll;
import com.zallador.pg.mediators.CacheCriteriaAny;
import com.zallador.pg.mediators.CacheServiceResultMediator;
import com.zallador.pg.mediators.HeaderCacheCriteria;
import com.zallador.pg.mediators.QueryCacheCriteria;
import com.zallador.pg.mediators.XpathCacheCriteria;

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
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/********************************************************************************
 * The Class CacheServiceResultMediatorFactory.
 */
public class CacheServiceResultMediatorFactory implements MediatorFactory
{

    /** The cacheserviceresult q. */
    private static final QName CACHESERVICERESULT_Q = new QName("http://ws.apache.org/ns/synapse", "cache-service-result");

    /** The cachecriteriaany q. */
    private static final QName CACHECRITERIASANY_Q = new QName("http://ws.apache.org/ns/synapse", "cache-criterias-any");

    /** The cachecriteria q. */
    private static final QName CACHECRITERIA_Q = new QName("http://ws.apache.org/ns/synapse", "cache-criteria");

    /** The header q. */
    private static final QName HEADER_Q = new QName("http://ws.apache.org/ns/synapse", "header");

    /** The query q. */
    private static final QName QUERY_Q = new QName("http://ws.apache.org/ns/synapse", "query");

    /** The values q. */
    private static final QName VALUES_Q = new QName("http://ws.apache.org/ns/synapse", "values");

    /** The value q. */
    private static final QName VALUE_Q = new QName("http://ws.apache.org/ns/synapse", "value");

    /** The name q. */
    private static final QName NAME_Q = new QName("name");

    /** The xpath q. */
    private static final QName XPATH_Q = new QName("http://ws.apache.org/ns/synapse", "xpath");

    /** The expression q. */
    private static final QName EXPRESSION_Q = new QName("expression");

    /** The namespace q. */
    private static final QName NS_Q = new QName("http://ws.apache.org/ns/synapse", "namespace");

    /** The namespace prefix */
    private static final QName PREFIX_ATTR_Q = new QName("prefix");

    /** The namespace URI */
    private static final QName URI_ATTR_Q = new QName("uri");

    /** The ttl q. */
    private static final QName TTL_Q = new QName("http://ws.apache.org/ns/synapse", "ttl");

    /** The maximum number of elements to cache q. */
    private static final QName MAX_NO_ELEMENTS_Q = new QName("http://ws.apache.org/ns/synapse", "max-no-elements");

    /** The maximum payload size to cache q. */
    private static final QName MAX_PAYLOAD_SIZE = new QName("http://ws.apache.org/ns/synapse", "max-payload-size");

    /** The logging resources. */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(CacheServiceResultMediatorFactory.class, ILoggerProvider.LoggingFacility.MEN_CACHE);

    /** The log facility logger. */
    private final PGLogger log = LOG_RES.logger();

    /**
     * Creates the mediator.
     *
     * @param elem
     *            the OMElement containing the configuration of the mediator.
     * @param props
     *            the properties.
     * @return the cache service result mediator created.
     */
    @Override
    public Mediator createMediator(final OMElement elem, final Properties props)
    {
        // The mediator is returned even when elem is null, and then none of the settings below are
        // applied.
        final CacheServiceResultMediator mediator = new CacheServiceResultMediator();
        if (elem != null)
        {
            final OMElement ttlElement = elem.getFirstChildWithName(TTL_Q);
            if (ttlElement != null)
            {
                // The ttl text is passed on as a string without parsing, so any text, including
                // surrounding whitespace, reaches the mediator.
                final String ttl = ttlElement.getText();
                mediator.setTtl(ttl);
                log.info("0002.0083", new Object[] { ttl });
            }

            final OMElement maxPayLoadSizeElement = elem.getFirstChildWithName(MAX_PAYLOAD_SIZE);
            if (maxPayLoadSizeElement != null)
            {
                final String maxPayLoadSize = maxPayLoadSizeElement.getText();
                // Integer.parseInt throws NumberFormatException on text that is not a plain
                // integer (for example " 512" with a leading space), and the exception leaves
                // createMediator.
                mediator.setPayloadSizeInKB(Integer.parseInt(maxPayLoadSize));
                log.info("0002.0084", new Object[] { maxPayLoadSize });
            }
            else
            {
                // Unlike ttl and max-no-elements, which are left untouched when absent, the
                // payload size is always set, to -1 when the element is missing.
                mediator.setPayloadSizeInKB(-1);
            }

            final OMElement maxNoOfElementsElement = elem.getFirstChildWithName(MAX_NO_ELEMENTS_Q);
            if (maxNoOfElementsElement != null)
            {
                final String maxNoOfElements = maxNoOfElementsElement.getText();
                mediator.setMaxNoElements(Integer.parseInt(maxNoOfElements));
            }

            // The CacheCriteriaAny is attached before it is filled, so the mediator holds an empty
            // one when the configuration has no cache-criterias-any element.
            final CacheCriteriaAny criteriaAny = new CacheCriteriaAny();
            mediator.setAnyCriteria(criteriaAny);
            final Iterator<OMElement> cacheCriteriaAny = elem.getChildrenWithName(CACHECRITERIASANY_Q);
            // Only the first cache-criterias-any element is read; any later ones are ignored.
            if (cacheCriteriaAny.hasNext())
            {
                final OMElement cacheCriteriaAnyElemItr = cacheCriteriaAny.next();
                // getChildElements yields every child element whatever its name, so each child is
                // treated as one criteria-all group.
                final Iterator<OMElement> cacheCriteriaAnyItr = cacheCriteriaAnyElemItr.getChildElements();
                while (cacheCriteriaAnyItr.hasNext())
                {
                    final OMElement criteriaAllElement = cacheCriteriaAnyItr.next();
                    // No display name is available here, so null is passed down to every criterion
                    // built for this group.
                    final CacheCriteriaAll cacheCriteriaAll = this.createCriterialAll(criteriaAllElement, null);
                    criteriaAny.addCriteriaAll(cacheCriteriaAll);
                }
            }
        }
        return mediator;
    }

    /**
     * @param CacheCriteriaAllElement
     * @param vsDisplayName
     * @return
     */
    private CacheCriteriaAll createCriterialAll(final OMElement CacheCriteriaAllElement, final String vsDisplayName)
    {
        final CacheCriteriaAll criteriaAll = new CacheCriteriaAll();
        // Only cache-criteria children are read; other elements in the group are skipped.
        final Iterator<OMElement> criteriaItr = CacheCriteriaAllElement.getChildrenWithName(CACHECRITERIA_Q);
        while (criteriaItr.hasNext())
        {
            final OMElement criteriaElement = criteriaItr.next();
            // createCacheCriteria returns null when the element has none of xpath, header or
            // query, and that null is added as it is.
            final CacheCriteria criteria = this.createCacheCriteria(criteriaElement, vsDisplayName);
            criteriaAll.addCriteria(criteria);
        }
        return criteriaAll;
    }

    /**
     * @param cacheCriteriaElement
     * @param vsDisplayName
     * @return
     */
    private CacheCriteria createCacheCriteria(final OMElement cacheCriteriaElement, final String vsDisplayName)
    {
        CacheCriteria criteria = null;
        final OMElement xpathElement = cacheCriteriaElement.getFirstChildWithName(XPATH_Q);
        final OMElement headerElement = cacheCriteriaElement.getFirstChildWithName(HEADER_Q);
        final OMElement queryElement = cacheCriteriaElement.getFirstChildWithName(QUERY_Q);

        // When several kinds are present, xpath takes precedence over header and header over
        // query; an element with both header and query becomes a header criterion only.
        if (xpathElement != null)
        {
            criteria = new XpathCacheCriteria();

            final Map<String, String> nsMap = new HashMap<String, String>();
            // processXPath fills nsMap as a side effect while returning the expression, so the map
            // must be created before the call.
            final String xpathExpr = this.processXPath(xpathElement, nsMap);

            ((XpathCacheCriteria) criteria).setXpathExpr(xpathExpr);
            ((XpathCacheCriteria) criteria).setxPathNSMap(nsMap);

            // The returned string is the joined whitelist, used only for the log message.
            final String whitelist = this.setWhitelistValuesIfPresent(criteria, cacheCriteriaElement);
            log.info("0002.0085", new Object[] { xpathExpr, whitelist });
        }
        else if (headerElement != null)
        {
            criteria = new HeaderCacheCriteria();
            // The name attribute is read from the header child; if the attribute is missing the
            // criterion gets a null name.
            final String name = headerElement.getAttributeValue(NAME_Q);
            ((HeaderCacheCriteria) criteria).setName(name);

            final String whitelist = this.setWhitelistValuesIfPresent(criteria, cacheCriteriaElement);
            log.info("0002.0086", new Object[] { name, whitelist });
        }
        else if (queryElement != null)
        {
            criteria = new QueryCacheCriteria();
            final String name = queryElement.getAttributeValue(NAME_Q);
            ((QueryCacheCriteria) criteria).setName(name);

            final String whitelist = this.setWhitelistValuesIfPresent(criteria, cacheCriteriaElement);
            log.info("0002.0087", new Object[] { name, whitelist });
        }
        return criteria;
    }

    /**
     * @param xpathElement
     * @param nsMap
     * @return
     */
    private String processXPath(final OMElement xpathElement, final Map<String, String> nsMap)
    {
        // The expression attribute is validated, but verifyXPath only logs a parse error, so an
        // unparseable expression is still returned and stored.
        final String xpathExpr = xpathElement.getAttributeValue(EXPRESSION_Q);
        this.verifyXPath(xpathExpr);
        final Iterator nsIter = xpathElement.getChildrenWithName(NS_Q);
        while (nsIter.hasNext())
        {
            final OMElement nsEl = (OMElement) nsIter.next();
            final String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
            final String uri = nsEl.getAttributeValue(URI_ATTR_Q);
            // A prefix declared twice keeps the uri of its last namespace element, because
            // HashMap.put replaces the earlier entry.
            nsMap.put(prefix, uri);
            log.debug("0002.8887", "Processing namespace with prefix " + prefix + " and uri " + uri);
        }

        return xpathExpr;
    }

    /**
     * @param xpathExpr
     */
    private void verifyXPath(final String xpathExpr)
    {
        try
        {
            // The parsed result is discarded; parsing is done only to report a malformed
            // expression early.
            SynapseXPath.parseXPathString(xpathExpr);
        }
        catch (final JaxenException e)
        {
            // The JaxenException is logged with the expression and not rethrown, so configuration
            // continues.
            log.error("0002.0089", new Object[] { xpathExpr, e.toString() }, e);
        }
    }

    /**
     * @param criteria
     * @param cacheCriteriaElement
     */
    private String setWhitelistValuesIfPresent(final CacheCriteria criteria, final OMElement cacheCriteriaElement)
    {
        // Starting from an empty list means every criterion gets a non-null whitelist, empty when
        // there is no values element.
        ArrayList<String> whitelist = new ArrayList<String>();
        final OMElement whiteListElement = cacheCriteriaElement.getFirstChildWithName(VALUES_Q);
        if (whiteListElement != null)
        {
            whitelist = generateWhitelist(whiteListElement);
        }
        criteria.setWhiteListOfAllowedValues(whitelist);
        // Values "a" and "b" join to "a, b"; an empty list joins to an empty string.
        return StringUtils.join(whitelist, ", ");
    }

    /**
     * @param whiteListElement
     * @return
     */
    private ArrayList<String> generateWhitelist(final OMElement whiteListElement)
    {
        final ArrayList<String> whitelist = new ArrayList<String>();
        // Value texts are collected in document order, and duplicates are kept.
        final Iterator<OMElement> whitelistItr = whiteListElement.getChildrenWithName(VALUE_Q);
        while (whitelistItr.hasNext())
        {
            final OMElement valueElement = whitelistItr.next();
            final String value = valueElement.getText();
            whitelist.add(value);
        }
        return whitelist;
    }

    /**
     * Gets the tag qname.
     *
     * @return the tag's qname.
     */
    @Override
    public QName getTagQName()
    {
        // This QName is the element name the factory is registered for.
        return CACHESERVICERESULT_Q;
    }
}
