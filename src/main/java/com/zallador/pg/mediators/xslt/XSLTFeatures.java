/*
 * Holds the switches for one XSLT transformation, DOM source and results and secure processing,
 * and records whether each was set explicitly. Each setter stores the value and marks it present,
 * so callers can tell an explicit false from the default.
 */
package com.zallador.pg.mediators.xslt;

import javax.xml.XMLConstants;

public class XSLTFeatures {
	
	public static final String USE_DOM_SOURCE_AND_RESULTS ="http://ws.apache.org/ns/synapse/transform/feature/dom";

    public static final String SECURE_PROCESSING =
            XMLConstants.FEATURE_SECURE_PROCESSING; //"http://javax.xml.XMLConstants/feature/secure-processing"

    public static String getAllSupportedFeatures() {
        return USE_DOM_SOURCE_AND_RESULTS + "\n" + SECURE_PROCESSING;
    }

    private boolean domPropertyPresent = false;
    private boolean domSourceAndResults = false;
    
    private boolean secureProcessingParameterPresent = false;
    /**
     * Secure processing stays on unless a setter explicitly turns it off.
     */
    private boolean secureProcessingEnabled = true;

    public boolean isDomPropertyPresent() {
        return domPropertyPresent;
    }

    public boolean isDomSourceAndResults() {
        return domSourceAndResults;
    }

    public void setDomSourceAndResults(boolean domSourceAndResults) {
        this.domSourceAndResults = domSourceAndResults;
        this.domPropertyPresent = true;
    }

    public boolean isSecureProcessingParameterPresent() {
        return secureProcessingParameterPresent;
    }

    public boolean isSecureProcessingEnabled() {
        return secureProcessingEnabled;
    }

    public void setSecureProcessingEnabled(boolean secureProcessingEnabled) {
        this.secureProcessingEnabled = secureProcessingEnabled;
        this.secureProcessingParameterPresent = true;
    }
    
    /**
     * Case-insensitive match of bool against the trimmed value, and false when bool is null.
     * isValue("TRUE", " true ") is true, but isValue(" true", "true") is false, because only value
     * is trimmed.
     */
    public static boolean isValue(String bool, String value) {
        return bool != null
                && bool.equalsIgnoreCase(value.trim());
    }
}
