/*
 * Stand-in for the host web-services stack's formatter for raw XML (SOAP) messages. It hands the
 * work to the Axis2 SOAP message formatter.
 */
package com.zallador.formatters;

import org.apache.axis2.transport.http.SOAPMessageFormatter;

/**
 * Writes the SOAP envelope of a text/xml message with Axis2's SOAPMessageFormatter.
 */
public class RawXMLFormatter extends SOAPMessageFormatter {
}
