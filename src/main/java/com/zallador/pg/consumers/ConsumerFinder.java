package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This class is used to identify consumers based on the settings.
 */
public class ConsumerFinder implements IConsumerFinder {
    /* (non-Javadoc)
     * @see com.zallador.pg.consumers.IConsumerFinder#findConsumer(org.apache.synapse.MessageContext)
     */
    @Override
    public String findConsumer(MessageContext synCtx) {
        String matchingConsumerName = null;
        // This set is shared between both passes, so the global pass skips every consumer already
        // tried for the service.
        Collection<String> checkedNames = new HashSet<String>();
        matchingConsumerName = idConsumerFromService(synCtx, checkedNames);

        // The global list is searched when the service pass gives null or an empty string.
        if (StringUtils.isEmpty(matchingConsumerName)) {
            matchingConsumerName = idConsumerFromGlobalList(synCtx, checkedNames);
        }

        // This never returns null; an empty string means no consumer matched.
        return (matchingConsumerName != null) ? matchingConsumerName : "";
    }

    /**
     * This method looks up the consumer name by making a check of all the
     * credentials associated with the consumers registered for the service
     * addressed by the message.
     * 
     * @param synCtx
     *            The Synapse context created during the initial message pipeline.
     * @param checkedNames
     *            At the end of this, this will be filled up with consumer names
     *            corresponding to the service that have already been checked for
     *            valid credentials.
     * 
     * @return Consumer name corresponding to the service whose
     *         credentials match that was in the synapse context, or null.
     */
    private String idConsumerFromService(MessageContext synCtx, Collection<String> checkedNames) {
        String serviceName = ConsumerUtil.getServiceName(synCtx);
        ConsumerManager mgr = ConsumerManager.getInstance();
        Collection<String> conNames = mgr.getAllServiceConsumers(serviceName);

        // With no consumers registered for the service, null is returned so the caller falls back
        // to the global list.
        if (conNames != null && !conNames.isEmpty()) {
            Collection<Consumer> consumers = new HashSet<Consumer>();

            for (String name : conNames) {
                Consumer c = mgr.getConsumer(name);
                if (c != null) {
                    consumers.add(c);
                }
                // The name is recorded as checked even when no consumer is registered under it.
                checkedNames.add(name);
            }

            return getConsumerName(synCtx, consumers);
        } else
            return null;
    }

    /**
     * All the consumers that haven't been checked during the service
     * enumeration are added to a collection. If there are any that match the
     * credentials in the synapse context, the name of the consumer is
     * returned.
     * 
     * @param synCtx
     *            The synapse context.
     * @param checkedNames
     *            Names of consumers that have already been checked.
     * 
     * @return Consumer name if match was found, else null.
     */
    private String idConsumerFromGlobalList(MessageContext synCtx, Collection<String> checkedNames) {
        ConsumerManager mgr = (ConsumerManager) ConfigUtil.getInstance()
                .getBean(ConsumerManager.DEFAULT_NAME);
        Collection<Consumer> consumers;

        // If nothing was checked, the unmodifiable live view of all consumers is passed on without
        // copying.
        if (checkedNames != null && !checkedNames.isEmpty()) {
            consumers = new HashSet<Consumer>();

            for (Consumer c : mgr.getAllConsumers()) {
                if ( !isChecked(c.getName(), checkedNames)) {
                    consumers.add(c);
                }
            }
        } else
            consumers = mgr.getAllConsumers();

        return getConsumerName(synCtx, consumers);
    }

    /**
     * Method to check if a given name is present in the given set of names.
     * 
     * @param name
     *            Name to check for.
     * @param names
     *            Collection of names to search within.
     * 
     * @return true if found, false if not found.
     */
    private boolean isChecked(String name, Collection<String> names) {
        return (names != null && names.contains(name));
    }

    /**
     * This method is used to get the consumer name. It retrieves the name based
     * on the consumer.id.type stored in the synapse context and the
     * matching consumers.
     * 
     * @param synCtx
     *            The synapse context that holds all required information to get
     *            the name.
     * @param consumers
     *            Collection of all consumers in the pool.
     * 
     * @return Returns the name of the consumer if it finds a match,
     *         else it returns null.
     */
    private String getConsumerName(MessageContext synCtx, Collection<Consumer> consumers) {
        // The property must hold a ConsumerIDType. If it is absent, nothing matches; any other
        // type throws ClassCastException.
        ConsumerIDType type = (ConsumerIDType) synCtx.getProperty("pg.consumer.id.type");
        return (type != null) ? type.getMatchingConsumer(synCtx, consumers) : null;
    }
}
