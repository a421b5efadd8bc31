package com.zallador.pg.util;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;

/**
 * In this class we filter out the passwords from the xml document.
 */
public class RampartConfigPasswordMasker {

    /**
     * xpath constant for rampart keystore password.
     */
    public static final String RAMP_KS_PWD_XPATH =
            "//ramp:property[@name='org.apache.ws.security.crypto.merlin.keystore.password']";

    /**
     * xpath constant for rampart truststore password.
     */
    public static final String RAMP_TS_PWD_XPATH =
            "//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.password']";

    /**
     * Rampart namespace.
     */
    public static final String RAMP_CFG_NS = "http://ws.apache.org/rampart/policy";

    /**
     * Rampart xml prefix.
     */
    public static final String NS_PREFIX = "ramp";

    /**
     * Mask the password with stars
     * 
     * @param inputXml input xml
     * @return masked output
     */
    @SuppressWarnings("unused")
    public String maskPassword(String inputXml) {

        // Only the keystore and truststore password properties are masked; the rest of the
        // document is kept.
        String maskedOutput = inputXml;

        try {
            OMElement cfgEl = AXIOMUtil.stringToOM(inputXml);
            if (cfgEl != null) {
                AXIOMXPath xpath = new AXIOMXPath(RAMP_KS_PWD_XPATH);
                // The expressions use the ramp: prefix, so each XPath needs that prefix bound to
                // the Rampart namespace.
                xpath.addNamespace(NS_PREFIX, RAMP_CFG_NS);

                AXIOMXPath tsPath = new AXIOMXPath(RAMP_TS_PWD_XPATH);
                tsPath.addNamespace(NS_PREFIX, RAMP_CFG_NS);

                OMElement maskedEl = XMLUtils.filterStrings(cfgEl, xpath, new IFilter2() {

                    @Override
                    public String doFilter(String txtToFilter) {
                        // A fixed eight stars also hides the real password length.
                        return "********";
                    }
                });

                // Applied to the keystore-masked tree, so the output carries both maskings.
                OMElement maskElTrusStore = XMLUtils.filterStrings(maskedEl, tsPath, new IFilter2() {

                    @Override
                    public String doFilter(String txtToFilter) {
                        return "********";
                    }
                });

                maskedOutput = maskElTrusStore.toString();
            }
        } catch (Exception e) {
            // just return the input xml
        }
        return maskedOutput;
    }
}
