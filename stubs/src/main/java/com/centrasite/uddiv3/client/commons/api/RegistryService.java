/*
 * Stand-in for the registry's UDDI v3 client session: signs in to the registry at the configured
 * address and gives its inquiry and publication APIs.
 */
package com.centrasite.uddiv3.client.commons.api;

import com.centrasite.uddiv3.client.UDDIRegistry;
import com.centrasite.uddiv3.client.UDDI_Inquiry_SoapService;
import com.centrasite.uddiv3.client.UDDI_Publication_SoapService;
import com.centrasite.uddiv3.client.commons.be.RegistryConfiguration;
import com.centrasite.uddiv3.client.exception.UDDIClientException;

public interface RegistryService {

	/**
	 * Signs in again, dropping the old token.
	 */
	void reConnect() throws UDDIClientException;

	void disConnect() throws UDDIClientException;

	String getAuthToken();

	UDDI_Inquiry_SoapService getInquirySoapService();

	UDDI_Publication_SoapService getPublishSoapService();

	public static final class Factory {

		private Factory() {
		}

		public static RegistryService newInstance(final RegistryConfiguration config) {
			final UDDIRegistry registry = UDDIRegistry.at(config.getInquiryURL());
			return new RegistryService() {
				private String authToken;

				public synchronized void reConnect() throws UDDIClientException {
					if (config.getUserName() == null || config.getUserName().length() == 0 || config.getPassword() == null) {
						throw new UDDIClientException("No user name or password to sign in to " + config.getSecurityURL());
					}
					// Any non-empty user name with a non-null password gets a token and nothing
					// goes to the security URL; UDDI v3 get_authToken checks credentials, failing
					// with E_unknownUser.
					registry.signOut(authToken);
					authToken = registry.signIn();
				}

				public synchronized void disConnect() {
					registry.signOut(authToken);
					authToken = null;
				}

				public synchronized String getAuthToken() {
					return authToken;
				}

				public UDDI_Inquiry_SoapService getInquirySoapService() {
					return new UDDI_Inquiry_SoapService(registry);
				}

				public UDDI_Publication_SoapService getPublishSoapService() {
					return new UDDI_Publication_SoapService(registry);
				}
			};
		}
	}
}
