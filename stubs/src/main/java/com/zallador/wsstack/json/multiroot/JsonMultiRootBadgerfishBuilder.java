/*
 * Stand-in for the host web-services stack's builder for Badgerfish JSON whose top level holds
 * several members. The JSON parsing is handed to Axis2's JSONBadgerfishOMBuilder (axis2-json).
 */
package com.zallador.wsstack.json.multiroot;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.json.JSONBadgerfishOMBuilder;

/**
 * Badgerfish form of {@link JsonMultiRootBuilder}.
 */
public class JsonMultiRootBadgerfishBuilder extends JsonMultiRootBuilder {

	@Override
	protected Builder getDelegate() {
		return new JSONBadgerfishOMBuilder();
	}
}
