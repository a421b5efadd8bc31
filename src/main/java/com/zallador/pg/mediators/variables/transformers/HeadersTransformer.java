/*
 * Sets the outgoing request headers from a header transformation combined with the aggregator's
 * header configuration. Incoming headers are copied first when either side asks to keep them. The
 * aggregator's resolved pairs are added next, then the transformation's own pairs, so a name
 * present in several layers ends with the last value written. Values are resolved against the
 * incoming message through TupleTransformer.
 */
package com.zallador.pg.mediators.variables.transformers;

import com.zallador.pg.common.VariableNames;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.HeaderTransformation;

import java.util.HashMap;
import java.util.Map;

public class HeadersTransformer implements ITransformer<HeaderTransformation> {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(HeadersTransformer.class, ILoggerProvider.LoggingFacility.ROUTING);
    static ILogger logger = LOG_RES.logger();

    @Override
    public void transform(MessageContextReader inMc, MessageContextWriter outMc, HeaderTransformation transformation,AggregatorConfiguration aggregator) throws Exception {
        HeaderTransformation headerTransformationAggregator = (HeaderTransformation) aggregator.getTransformationConfigOfType(VariableNames.headers);
        Map<String,String> headerParams = new HashMap<>();
        // Keeping incoming headers works as an OR: it is enough for either the aggregator or this
        // transformation to enable it.
        if((headerTransformationAggregator != null && headerTransformationAggregator.isUseExisting())
            || transformation.isUseExisting()){
            headerParams.putAll(inMc.getRequestHeaders());
        }

        if(headerTransformationAggregator !=null){
            TupleTransformer tupleTransformer = new TupleTransformer(headerTransformationAggregator,inMc);
            headerParams.putAll(tupleTransformer.getModifiedValues());
        }

        TupleTransformer tupleTransformer = new TupleTransformer(transformation,inMc);
        Map<String,String> modifiedSet = tupleTransformer.getModifiedValues();
        headerParams.putAll(modifiedSet);

        // Only the transformation's own pairs are logged, not the merged result.
        String mapAsString = tupleTransformer.getMapAsString(modifiedSet);
        logger.debugString(()->"Header transformation.Header params:"+mapAsString);

        // Nothing is written when the merged map is empty, so the outgoing headers stay as they
        // were.
        if(!headerParams.isEmpty()){
            outMc.writeHeaders(headerParams);
        }
    }
}
