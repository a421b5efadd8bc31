/*
 * Builds the Elasticsearch destination URL from configuration and declares the send operation that
 * implementations must supply. Each default getter reads one key from the
 * "elasticsearchDestinationConfig" group through BaseUtils. getElasticsearchUrl puts together the
 * protocol, host, port, index name and the event's type name. A flag in the "extended" group
 * chooses between two path layouts.
 */
package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.es.ESEvent;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import org.apache.commons.lang.StringUtils;

public interface IESManager {
    static final String BEAN_NAME = "esManager";

    void sendToES(ESEvent esEventFromFLEvent, String indexName) throws Exception;

    default String getESProtocol() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "protocol");
    }

    default String getESHost() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "hostName");
    }

    default String getESPort() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "port");
    }

    default String getESUsername() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "userName");
    }

    default String getIndexName() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "indexName");
    }

    default String getESTrustStore() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "truststoreName");
    }

    default String getESKeyStore() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "keystoreName");
    }

    default String getESKeyStoreAlias() {
        return (String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "keystoreAlias");
    }

    default String getElasticsearchUrl(ESEvent esEvent, String indexNameFromFluentdEvent) {
        StringBuilder url = new StringBuilder();
        // If protocol, host or port is empty, the method returns an empty string rather than a
        // partial URL, so callers must check for "". The getters are called again below, so each
        // of these three keys is read twice.
        if (StringUtils.isEmpty(getESProtocol()) || StringUtils.isEmpty(getESHost()) || StringUtils.isEmpty(getESPort())) {
            return "";
        }
        url.append(getESProtocol());
        url.append("://");
        url.append(getESHost());
        url.append(":");
        url.append(getESPort());
        url.append("/");
        String indexNameFromConfig = getIndexName();
        // The configured index name takes precedence; the index name passed in is used only when
        // CollectionUtils.isEmpty reports the configured value empty.
        url.append(CollectionUtils.isEmpty(indexNameFromConfig) ? indexNameFromFluentdEvent : indexNameFromConfig);
        // Boolean.valueOf yields false for null or for any text other than "true" (ignoring case),
        // so a missing key selects the plain layout.
        boolean useTypeInIndexNameForESDestination = Boolean.valueOf(((String) BaseUtils.getConfigurationPropertyValue("extended",
            "useTypeInIndexNameForESDestination")));
        if (useTypeInIndexNameForESDestination) {
            // The endpoint is extended to '_doc' if the extended key is set to true
            url.append("_");
            url.append(esEvent.getTypeName().toLowerCase());
            url.append("/_doc");
        } else {
            url.append("/");
            url.append(esEvent.getTypeName());
        }
        url.append("/");
        return url.toString();
    }
}
