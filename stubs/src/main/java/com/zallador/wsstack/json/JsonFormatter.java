/*
 * Stand-in for the host web-services stack's JsonFormatter. It hands the work to Axis2's JSONMessageFormatter
 * (axis2-json).
 */
package com.zallador.wsstack.json;

import org.apache.axis2.json.JSONMessageFormatter;

/**
 * Writes the payload as JSON (mapped convention) with Axis2's JSONMessageFormatter.
 */
public class JsonFormatter extends JSONMessageFormatter {
}
