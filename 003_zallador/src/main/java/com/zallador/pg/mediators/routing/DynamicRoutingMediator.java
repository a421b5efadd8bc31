package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.stream.Collectors;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * This custom mediator takes over routing messages when API call matches a successful condition. Additional mediators specified in a configuration
 * are called and finally they forward messages to backend. This class extends a {@link AbstractListMediator} from Synapse and its main behavior is
 * inherited from this parent.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class DynamicRoutingMediator extends AbstractListMediator {


	@Override
	public boolean mediate(MessageContext synCtx) {

		// With no child mediators the loop does not run and false is returned.
		boolean result = false;

		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(
				DynamicRoutingMediator.class.getSimpleName())) {

			tracer.input("mediators",
					() -> mediators.stream().map(mediator -> mediator.getClass().getSimpleName()).collect(Collectors.toList()));

			// Stop at the first mediator that reports success
			for (final Mediator m : mediators) {

				result = m.mediate(synCtx);
				// Copied into an effectively final local so the tracer lambda can capture it.
				boolean currentResult = result;
				tracer.output(m.getClass().getSimpleName(), () -> currentResult);
				// Later mediators are skipped. The returned value is that of the last mediator
				// run.
				if (result) {
					break;
				}
			}

			return result;
		}
	}
}
