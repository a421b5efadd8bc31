/*
 * Parses the XML string into an AXIOM tree and runs XMLUtils.filterStrings twice in sequence with
 * a filter that returns a fixed mask. The first pass uses the keystore password XPath. The second
 * runs on the first pass's output with the truststore password XPath. Both XPaths bind the ramp
 * prefix to the Rampart policy namespace, so property elements in any other namespace do not
 * match.
 */
package com.zallador.pg.util;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

/**
 *
 * Masks the keystore and truststore passwords of the "rampartConfig"
 * properties in a configuration XML string. If the XML cannot be parsed
 * or evaluated, the input is returned unchanged.
 *
 */
public class RampartConfigPasswordMasker {
    public final static String RAMP_KS_PWD_XPATH ="//ramp:property[@name='org.apache.ws.security.crypto.merlin.keystore.password']";
    public final static String RAMP_TS_PWD_XPATH ="//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.password']";

    public final static String RAMP_CFG_NS = "http://ws.apache.org/rampart/policy";

    public final static String NS_PREFIX = "ramp";

    /**
     * If parsing or XPath setup throws one of the two caught exceptions, or parsing returns null,
     * the original inputXml is returned unchanged.
     */
    public String maskPassword(String inputXml) {
        String maskedOutput = inputXml;
        try {
            OMElement cfgEl = AXIOMUtil.stringToOM(inputXml);

            if(cfgEl == null) {
                return maskedOutput;
            }

            AXIOMXPath xpath = new AXIOMXPath(RAMP_KS_PWD_XPATH);
            xpath.addNamespace(NS_PREFIX, RAMP_CFG_NS);

            AXIOMXPath tsPath = new AXIOMXPath(RAMP_TS_PWD_XPATH);
            tsPath.addNamespace(NS_PREFIX, RAMP_CFG_NS);

            OMElement maskedEl = XMLUtils.filterStrings(cfgEl, xpath, new IFilter2() {
                // The matched text is ignored, and each match becomes the same fixed mask whatever
                // its length.
                public String doFilter(String txtToFilter) {
                    return "********";
                }
            });

            OMElement maskElTrusStore =  XMLUtils.filterStrings(maskedEl, tsPath, new IFilter2() {

                public String doFilter(String txtToFilter) {
                    return "********";
                }
            });

            maskedOutput = maskElTrusStore.toString();
        }
        catch(JaxenException e) {

        }
        catch(XMLStreamException e) {

        }

        return maskedOutput;
    }
}
