package com.zallador.pg.graphql;

import com.zallador.pg.rest.RestMessageContext;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;

/**
 * Message context used to store runtime message information for the current request being
 * processed.
 */
public class GraphQLMessageContext extends RestMessageContext {

    public GraphQLMessageContext(SynapseConfiguration config, SynapseEnvironment env) {
        super(config, env);
    }

    public GraphQLMessageContext() {}

    @Override
    public String getResource() {
        // request url display value for graphql is same as service display name,hence returning the
        // same.
        return getServiceDisplayName();
    }

    @Override
    public String toString() {
        // Reuses the parent's text and swaps only the class name, so every occurrence of
        // "RestMessageContext" in that text is replaced, not just the type label.
        String stringValue = super.toString();
        return stringValue.replace("RestMessageContext", "GraphQLMessageContext");
    }

}
