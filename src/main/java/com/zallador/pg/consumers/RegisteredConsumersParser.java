/*
 * Registers the consumer names declared in a synapse consumers element for the service that
 * encloses it. parseXML accepts only a consumers element and passes its first names child to
 * processConsumers. That method splits the comma-separated text and climbs three parents to reach
 * the service element. It does nothing more unless that element is a service and at least one name
 * is non-empty. Otherwise it fetches or creates the service's entry in the manager singleton,
 * copies in the API keys, OAuth2 tokens and client IDs held for that service, adds the names, and
 * writes every in-memory entry to the store.
 */
package com.zallador.pg.consumers;

import com.zallador.pg.config.IServiceFactory;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.util.CollectionUtils;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class RegisteredConsumersParser {

	/**
	 * Read only once a qualifying service element is found, so setServiceFactory must be called
	 * before such an element is parsed.
	 */
	private PGServiceFactory serviceFactory;	// injected
	
	private static final QName CONSUMERS_Q = new QName("http://ws.apache.org/ns/synapse", "consumers");
	private static final QName NAMES_Q = new QName("http://ws.apache.org/ns/synapse", "names");

	public void parseXML(OMElement elem) {
		// A null element, or any element other than a synapse consumers element, is ignored
		// without error.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			OMElement namesEl = elem.getFirstChildWithName(NAMES_Q);
			if (namesEl != null) {
				processConsumers(namesEl);
			}
		}
	}

	private void processConsumers(OMElement namesEl) {
		// unmap the namesEls contents
		String values = namesEl.getText();
		// Entries are not trimmed, so "a, b" yields "a" and " b"; empty text yields a single empty
		// entry, which hasNonEmptyNames rejects.
		String[] names = values.split(",");
		
		// The passed in elem is important only because we can strip up to the service element
		OMElement consEl = (OMElement)namesEl.getParent();
		// A parent that is not an element, such as the document root, yields null here, so
		// isServiceElement returns false instead of a cast failing.
		OMElement defEl = consEl.getParent() instanceof OMElement ? (OMElement)consEl.getParent() : null;
		OMElement svcEl = defEl != null && defEl.getParent() instanceof OMElement ? (OMElement)defEl.getParent() : null;
		
		if (needToAddRegisteredConsumers(svcEl, names)) {
			IServiceFactory factory = getServiceFactory();
			String svcName = factory.extractName(svcEl);
			RegisteredConsumerNames regNames = RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames(svcName);
			
			if(regNames == null) {
				regNames = new RegisteredConsumerNames();
				regNames.setServiceName(svcName);
				RegisteredConsumerNamesManager.getInstance().addRegisteredConsumerNames(regNames);
			}
			
			// These are consumer keys resolved through ConsumerManager from the manager's stored
			// API keys, and the list is empty rather than null when none match.
			List<String> allApiKeys = RegisteredConsumerNamesManager.getInstance().getAllApiKeysKeyForService(svcName);
			if(allApiKeys != null && !allApiKeys.isEmpty()) {
				regNames.addApiKeys(allApiKeys);
			}
			
			List<String> allOAuth2Tokens = RegisteredConsumerNamesManager.getInstance().getAllOAuth2TokensForService(svcName);
			List<String> allClientIDs = RegisteredConsumerNamesManager.getInstance().getAllClientIDsForService(svcName);
			if(allOAuth2Tokens!= null && !allOAuth2Tokens.isEmpty()) {
				// The flag is true for the access-token list and false for the client-ID list.
				regNames.addAllOAuth2Tokens(allOAuth2Tokens, true);				
			}
			if(allClientIDs!= null && !allClientIDs.isEmpty()) {
				regNames.addAllOAuth2Tokens(allClientIDs, false);
			}
			// map the incoming consumer names to the service
			regNames.addConsumerNames(Arrays.asList(names));	// not all of the names may be new!!!
			
			// and update the store
			RegisteredConsumerNamesManager.getInstance().storeRegisteredNames();
		}
	}
	
	public QName getTagQName() {
		return CONSUMERS_Q;
	}

	/**
	 * <p>This <b>must</b> be a consumers tag in a <code>service</code> element</p>
	 * <p>It must also have non-empty names element</p>
	 */
	private boolean needToAddRegisteredConsumers(OMElement inOmEl, String[] inNames) {
		return isServiceElement(inOmEl) && hasNonEmptyNames(inNames);
	}
	
	private boolean isServiceElement(OMElement inOmEl) {
		return inOmEl != null && inOmEl.getQName().getLocalPart().equals("service");
	
	}
	
	/**
	 * Input of only separators, such as ",,", splits to an empty array, so this returns false.
	 */
	private boolean hasNonEmptyNames(String[] inNames) {
		boolean rc = false;
		
		if (neitherNullNorEmpty(inNames)) {
			for(String nextName : inNames) {
				if (neitherNullNorEmpty(nextName)) {
					rc = true;
					break;
				}
			}
		}
		return rc;
	}
	
	private boolean neitherNullNorEmpty(String[] inArray) {
		return CollectionUtils.neitherNullNorEmpty(inArray);
	}

	private boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

	public void setServiceFactory(PGServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	private PGServiceFactory getServiceFactory() {
		return serviceFactory;
	}
	
}
