/*
 * Contract for applying one kind of transformation config to an outgoing message. Implementations
 * read from the incoming message and also receive the aggregator's configuration, so they can
 * combine the two.
 */
package com.zallador.pg.mediators.variables.transformers;

import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;

public interface ITransformer <T extends ITransformationConfig>{
    public void transform(MessageContextReader inMc,
                                 MessageContextWriter outMc,
                                 T transformation,
                                 AggregatorConfiguration aggregator) throws Exception;
}
