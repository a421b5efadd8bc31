package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

public class MediatorFactoryManager implements IMediatorProvider {

	public static final String BEAN_NAME = "mediatorFactoryManager";

	static ILogger logger = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT).logger();

	Set<MediatorFactory> factories;

	@Override
	public Mediator getMediator(OMElement omEl, Properties prop) {

		Mediator mediator = null;
		QName qName = omEl.getQName();
		for (MediatorFactory factory : getFactories()) {
			@SuppressWarnings("unchecked")
			Class<? extends MediatorFactory> factoryClass = (Class<? extends MediatorFactory>) ((Object) factory)
					.getClass();

			if (factory.getTagQName().equals(qName)) {

				mediator = factory.createMediator(omEl, prop);
				logger.traceString("Using MediatorFactory "
						+ factoryClass.getSimpleName()
						+ " for element QName " + qName);

				break;

			}

		}

		if (mediator == null) {
			logger.traceString("Using Synapse MediatorFactoryFinder for element QName "
					+ qName);
			mediator = MediatorFactoryFinder.getInstance().getMediator(omEl,
					new Properties());
		}

		return mediator;
	}

	public Set<MediatorFactory> getFactories() {
		if (factories == null) {
			factories = new HashSet<MediatorFactory>();

		}
		return factories;
	}

	public void setFactories(Set<MediatorFactory> factories) {
		this.factories = factories;
	}

}
