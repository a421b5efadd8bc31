/*
 * Maps each way of identifying a consumer to a matching strategy: every constant overrides
 * getMatchingConsumer to pass the message context and the candidate consumers to a rule object
 * (WSSCertRule, IDTokenRule or IPRangeRule) and return that rule's answer. ConsumerFinder reads
 * the constant from the "pg.consumer.id.type" context property, so the value stored there decides
 * which rule runs. Each call builds a fresh rule object, so the constants keep no state between
 * messages.
 */
package com.zallador.pg.consumers;

import java.util.Collection;

import org.apache.synapse.MessageContext;

/**
 * Enumeration of IDs that can be used by PG core to identify a consumer. This
 * set of enumerations defines the different types of identities.
 * <P>
 * Each of the types define a method that matches based on the criteria
 * specified.
 */

public enum ConsumerIDType implements IConsumerMatcher {
    WSSCert {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new WSSCertRule().getConsumerFromCert(synCtx, consumers);
        }
    },

    /**
     * UsernameToken, HttpToken, Hostname, Custom and UserID all use IDTokenRule and differ only in
     * which of its lookups they call.
     */
    UsernameToken {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new IDTokenRule().getConsumerFromWSSUser(synCtx, consumers);
        }
    },

    HttpToken {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new IDTokenRule().getConsumerFromHttpUser(synCtx, consumers);
        }
    },

    IPRange {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new IPRangeRule().getConsumerFromIP(synCtx, consumers);
        }
    },

    Hostname {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new IDTokenRule().getConsumerFromHost(synCtx, consumers);
        }
    },

    Custom {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new IDTokenRule().getConsumerFromXPath(synCtx, consumers);
        }
    },

    /**
     * Shares WSSCertRule with WSSCert but calls its transport-certificate lookup rather than
     * getConsumerFromCert.
     */
    HTTPSCertificate {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new WSSCertRule().getConsumerForTransportCertificate(synCtx, consumers);
        }
    },

    UserID {
        @Override
        public String getMatchingConsumer(MessageContext synCtx, Collection<Consumer> consumers) {
            return new IDTokenRule().getConsumerFromCurrentSessionUser(synCtx, consumers);
        }
    }
}
