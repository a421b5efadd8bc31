/*
 * Static helpers for Synapse mediators: read one incoming request header from a message context,
 * list the five supported REST verbs, and get the context's Service through the inherited
 * BaseUtils lookup.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;

public class PGMediatorUtility extends BaseUtils {

    public static String getHeaderValue(MessageContext synCtx, String headerName) {
        Map<String, String> headers = HttpUtils.getIncomingRequestHeaders(synCtx);
        // A null or empty header map yields null, the same result as an absent header.
        if (headers != null && !headers.isEmpty()) {
            return headers.get(headerName);
        }

        return null;
    }

    public static List<String> getRESTMethods() {
        // A new list is built on each call, so a caller that changes it affects no other caller.
        List<String> supportedMethods = new ArrayList<>();
        supportedMethods.add("GET");
        supportedMethods.add("DELETE");
        supportedMethods.add("POST");
        supportedMethods.add("PUT");
        supportedMethods.add("HEAD");
        return supportedMethods;
    }

    public static Service getService(MessageContext synCtx) {
        return BaseUtils.getService(synCtx);
    }
}
