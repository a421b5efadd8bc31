/*
 * Stand-in for the host web-services stack's JsonBadgerfishBuilder. It hands the work to Axis2's JSONBadgerfishOMBuilder
 * (axis2-json).
 */
package com.zallador.wsstack.json;

import org.apache.axis2.json.JSONBadgerfishOMBuilder;

/**
 * Builds the Badgerfish JSON payload with Axis2's JSONBadgerfishOMBuilder.
 */
public class JsonBadgerfishBuilder extends JSONBadgerfishOMBuilder {
}
