package com.zallador.pg.utils;

import org.apache.axis2.context.MessageContext;

public class MicrogatewayCommonUtils implements ICommonUtils {

    public static final String JSON_STRING_PROP_NAME = "jsonString";

    /**
     * Utility method to confirm if JSON content string is cached for a given axis2 message context
     *
     * @param axisCtx - appliesMessageContext
     * @return boolean
     */
    @Override
    public boolean isContentCached(MessageContext axisCtx) {
        // Only presence counts: any non-null value under "jsonString" means cached.
        return axisCtx.getProperty(JSON_STRING_PROP_NAME) != null;
    }
}
