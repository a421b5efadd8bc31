/*
 * Builds an API endpoint path from an optional prefix, the API name and an optional version,
 * URL-encoding each piece with EncodingUtils.
 */
package com.zallador.pg.common;

import com.zallador.pg.utils.EncodingUtils;

public final class EndpointUtils {

    private EndpointUtils() {

    }


    public static String getApiEndpoint(String apiName, String apiVersion, String endpointPrefix) {
        String prefix = (endpointPrefix != null && !endpointPrefix.isEmpty()) ?
                "/" + getEncodedEndpointPrefix(endpointPrefix) :
                "";
        String version = (apiVersion != null && !apiVersion.isEmpty()) ? "/" + EncodingUtils.encodeUrl(apiVersion) : "";
        // For prefix "a/b", name n and version v the result is "/a/b/n/v" with each piece encoded;
        // with no prefix or version it is "/n".
        return prefix + "/" + EncodingUtils.encodeUrl(apiName) + version;
    }

    private static String getEncodedEndpointPrefix(String endpointPrefix) {
        // Each segment is encoded separately so the prefix's slashes stay separators; split drops
        // trailing empty segments, while a leading "/" gives an empty first segment.
        String[] splitArray = endpointPrefix.split("/");
        String resultPrefix = "";
        int i = 0;
        while (i < splitArray.length) {
            resultPrefix = resultPrefix + EncodingUtils.encodeUrl(splitArray[i]);
            i++;
            if (i < splitArray.length)
                resultPrefix = resultPrefix + "/";
        }
        return resultPrefix;
    }

}
