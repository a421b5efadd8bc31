/*
 * Implements IMessageContextReaderWriter with no state; its constructor does nothing and
 * getPolicyStageKey always returns null.
 */
package com.zallador.pg.mediators.variables;

import com.zallador.pg.mediators.IMessageContextReaderWriter;

public class GatewayMessageContextReaderWriterFactory implements
        IMessageContextReaderWriter {

    public GatewayMessageContextReaderWriterFactory() {
    	
    }
    
    public String getPolicyStageKey() {
    	return null;
    }
}
