/*
 * Stand-in for the host web-services stack's JsonBadgerfishFormatter. It hands the work to Axis2's JSONBadgerfishMessageFormatter
 * (axis2-json).
 */
package com.zallador.wsstack.json;

import org.apache.axis2.json.JSONBadgerfishMessageFormatter;

/**
 * Writes the payload as Badgerfish JSON with Axis2's JSONBadgerfishMessageFormatter.
 */
public class JsonBadgerfishFormatter extends JSONBadgerfishMessageFormatter {
}
