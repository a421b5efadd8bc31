/*
 * Decides whether a request qualifies for caching. It evaluates a configured XPath expression
 * against the payload and checks the extracted value against the whitelist inherited from
 * CacheCriteria. On a match it also records a cache key built from the expression and the value,
 * so requests carrying different whitelisted values get separate keys.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.content.identification.DefaultPayloadIdentificationHandler;
import com.zallador.pg.logging.PGLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * {@link XpathCacheCriteria} is derived from {@link CacheCriteria}
 * XpathCacheCriteria use xpath expression to read and compare a value in incoming request message with a list of white list values.
 */

public class XpathCacheCriteria extends CacheCriteria
{
    /**
     * XPath expression evaluated against the payload; its namespace prefixes are resolved through
     * xPathNSMap.
     */
    private String xpathExpr;
    private Map<String, String> xPathNSMap;

    @Override
    public boolean isCriteriaSatisified(MessageContext synCtx, PGLogger logger)
    {
        DefaultPayloadIdentificationHandler defaultPayloadIdentificationHandler = new DefaultPayloadIdentificationHandler();
        // The same "xpath" key names the identifier type and its map entry, so
        // PayloadDecisionMaker picks the content to evaluate using this single XPath identifier.
        PayloadIdentifier payloadIdentifier = new PayloadIdentifier("xpath", xpathExpr);
        payloadIdentifier.setNamespaces(xPathNSMap);

        Map<String, PayloadIdentifier> payloadIdentifierMap = new HashMap<>();
        payloadIdentifierMap.put("xpath", payloadIdentifier);
        PayloadDecisionMaker.PayloadIdentificationDecision payloadIdentificationDecision =
                PayloadDecisionMaker.makeDecision(synCtx, payloadIdentifierMap);

        SynapseXPath synapseXPath = null;
        String value = null;

        // Any exception from preparing or evaluating the expression makes the criteria unsatisfied
        // instead of propagating to the caller.
        try
        {
            synapseXPath = defaultPayloadIdentificationHandler.prepareInput(payloadIdentificationDecision.getPayloadIdentifier());
            value = defaultPayloadIdentificationHandler.getMatchingValue(payloadIdentificationDecision.getContent(), synapseXPath, false);
        }
        catch(Exception e)
        {
            return false;
        }

        if(StringUtils.isNotEmpty(value) && isValueInWhitelist(value))
        {
            // The key is the SynapseXPath's string form followed by the value, so a whitelisted
            // value "gold" yields the expression text plus "gold".
            setKey(synapseXPath + value);
            return true;
        }
        return false;
    }

    public String getXpathExpr()
    {
        return xpathExpr;
    }

    public void setXpathExpr(String xpathExpr)
    {
        this.xpathExpr = xpathExpr;
    }

    public Map<String, String> getxPathNSMap()
    {
        return xPathNSMap;
    }

    public void setxPathNSMap(Map<String, String> xPathNSMap)
    {
        this.xPathNSMap = xPathNSMap;
    }
}
