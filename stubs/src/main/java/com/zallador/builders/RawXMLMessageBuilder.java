/*
 * Stand-in for the host web-services stack's builder for raw XML (SOAP) messages. It hands the
 * work to the Axis2 SOAP builder.
 */
package com.zallador.builders;

import org.apache.axis2.builder.SOAPBuilder;

/**
 * Builds the SOAP envelope of a text/xml message with Axis2's SOAPBuilder.
 */
public class RawXMLMessageBuilder extends SOAPBuilder {
}
