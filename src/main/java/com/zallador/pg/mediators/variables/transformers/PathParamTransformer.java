/*
 * Rewrites the outgoing request path by substituting path parameter values into the resource path
 * template. Pairs resolved from the aggregator's path configuration are gathered first, and the
 * transformation's own pairs are added over them, so the transformation wins on a shared name. The
 * template comes from the ServiceFinderMatch stored on the outgoing message context under
 * client.request.url-parts.
 */
package com.zallador.pg.mediators.variables.transformers;

import com.zallador.pg.common.VariableNames;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.PathParamConfiguration;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.EncodingUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class PathParamTransformer implements ITransformer<PathParamConfiguration> {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(PathParamTransformer.class, ILoggerProvider.LoggingFacility.ROUTING);
    public static final String DELIM = "/";
    static ILogger logger = LOG_RES.logger();

    @Override
    public void transform(MessageContextReader mcr, MessageContextWriter outMc, PathParamConfiguration transformation, AggregatorConfiguration aggregator) throws Exception {
        Map<String,String> modifiedValues = new HashMap<>();
        PathParamConfiguration pathAggregatorConfig = (PathParamConfiguration)aggregator.getTransformationConfigOfType(VariableNames.path);
        if(pathAggregatorConfig != null){
            TupleTransformer transformer = new TupleTransformer(pathAggregatorConfig, mcr);
            modifiedValues.putAll(transformer.getModifiedValues());
        }
        TupleTransformer transformer = new TupleTransformer(transformation,mcr);
        modifiedValues.putAll(transformer.getModifiedValues());

        RestMessageContext messageContext = (RestMessageContext)outMc.getMessageContext();
        ServiceFinderMatch outMatch = (ServiceFinderMatch) messageContext.getProperty("client.request.url-parts");

        String resourcePath = outMatch.getResourcePath();
        // With no pairs at all, the outgoing path is left untouched.
        if(modifiedValues.isEmpty()) return;

        Map<String,String> pathValues = new HashMap<>();
        String finalPath = "";
        if(resourcePath != null){
            // StringTokenizer drops empty tokens, so repeated or trailing slashes disappear and
            // each kept segment is rebuilt with exactly one leading slash.
            StringTokenizer tokenizer = new StringTokenizer(resourcePath,DELIM);
            while (tokenizer.hasMoreElements()) {
                String nextToken = tokenizer.nextToken();
                // Example: template /users/{id}/orders with id mapped to 42 becomes /users, then a
                // slash and the encoded 42, then /orders. A placeholder whose name has no pair
                // adds no segment at all.
                if(nextToken.startsWith("{")){
                    // Only the text between the first braces is used as the key, so a segment like
                    // {id}.json is replaced whole by the value of id.
                    String key = StringUtils.substringBetween(nextToken, "{", "}");
                    if(modifiedValues.containsKey(key)){
                        finalPath = finalPath +DELIM+ EncodingUtils.encodePath(modifiedValues.get(key));
                    }
                }else{
                    finalPath= finalPath+DELIM+EncodingUtils.encodePath(nextToken);
                }
                pathValues.put(nextToken,nextToken);
            }
        }

        logger.traceString("Path parameter transformation-Resource path:"+finalPath);
        // A null resource path results in an empty string being written here.
        outMc.writePath(finalPath);
    }
}
