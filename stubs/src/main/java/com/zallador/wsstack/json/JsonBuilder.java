/*
 * Stand-in for the host web-services stack's JsonBuilder. It hands the work to Axis2's JSONOMBuilder
 * (axis2-json).
 */
package com.zallador.wsstack.json;

import org.apache.axis2.json.JSONOMBuilder;

/**
 * Builds the JSON (mapped convention) payload with Axis2's JSONOMBuilder.
 */
public class JsonBuilder extends JSONOMBuilder {
}
