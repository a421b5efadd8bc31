package com.zallador.pg.mediators;

import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * An implementation of the ICORSHandler Interface to handle the CORS Filter 
 */
public class GatewayCORSHandler implements ICORSHandler {
	/* (non-Javadoc)
	 * @see com.zallador.pg.mediators.ICORSHandler#handleCORS(org.apache.synapse.MessageContext)
	 */
	@Override
	public void handleCORS(MessageContext context) {
	    // Identify the CORS mediator set in the out sequence and run it.
	    Service service = MessageContextUtils.getService(context);
		// If there is no out sequence for this invoke, no CORS handling is done.
		SequenceMediator sequence = service.getTargetInLineOutSequence();
		if(sequence==null){
			return;
		}
		List<Mediator> asSynapseMediators = sequence.getList();
		
		// Only the first CORSMediator found runs, and its return value is not used.
		for(Mediator mediator:asSynapseMediators){
			if (mediator instanceof CORSMediator) {
				mediator.mediate(context);
				break;
			}
		}

		
	}

}
