package com.zallador.pg.utils;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.CertToStringAdapter;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Util class for IAM runtime operations.
 */
public class BaseIAMUtility {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(BaseIAMUtility.class, ILoggerProvider.LoggingFacility.IAM);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * Retrieves the API key from the incoming request headers. The header
	 * configured as 'apiKeyHeader' is used if set, falling back to
	 * 'x-CentraSite-APIKey'.
	 *
	 * @param ctx the {@code MessageContext} containing the HTTP headers.
	 * @return the API Key string if found else null
	 */
	public static String getApiKeyFromRequest(MessageContext ctx) {
		Map<String, String> headers = RuntimeHttpUtils.getIncomingRequestHeaders(ctx);

		// A missing or empty header map returns null without reading the configured header name.
		if ((headers != null) && !headers.isEmpty()) {
			String headerName = "x-CentraSite-APIKey";
			String customApiKeyHeader = (String) BaseUtils.getConfigurationPropertyValue("extended", "apiKeyHeader");

			if (!CollectionUtils.isEmpty(customApiKeyHeader)) {
				headerName = customApiKeyHeader;
			}

			String value = RuntimeHttpUtils.getHeaderValue(headers, headerName, null);

			// If the configured header is absent, the default header is tried, so both names are
			// accepted.
			if (CollectionUtils.isEmpty(value)) {
				value = RuntimeHttpUtils.getHeaderValue(headers, "x-CentraSite-APIKey", null);
			}

			return value;
		}

		return null;
	}

	/**
	 * Retrieves the API key from the 'APIKey' query parameter of the request URL.
	 * If not found there, the value previously stored in the context is returned.
	 *
	 * @param ctx the {@code MessageContext} of the request.
	 * @return the API Key string if found else null
	 */
	public static String getApiKeyFromHeader(MessageContext ctx) {
		String returnString = null;
		String address = null;

		if (ctx instanceof Axis2MessageContext) {
			address = ((Axis2MessageContext) ctx).getTo().getAddress();
		} else {
			address = (String) ctx.getProperty("TransportInURL");
		}

		if (address != null) {
			// With no '?', indexOf gives -1 and the +1 makes it 0, so the whole address is split
			// as parameters.
			int paramterIndex = address.indexOf('?') + 1;
			String paramters = address.substring(paramterIndex);
			// split paramters by ampersand
			String[] keyValue = paramters.split("&");

			if (keyValue != null && keyValue.length > 0) {
				List<String> asList = Arrays.asList(keyValue);
				returnString = fromToUrl(ctx, asList);
			}
		}

		// Falls back to a key stored by an earlier fromToUrl call, which also strips it from the
		// URL, so a second lookup still finds it.
		if (returnString == null) {
			returnString = (String) ctx.getProperty("pg.apiKey.headerParam");
		}

		return returnString;
	}

	/**
	 * Add the identity scheme in the context.
	 * 
	 * @param context
	 * @param identityAuthScheme
	 */
	public static void addIdentityAuthSchemeInCtx(GatewayMessageContext context, IdentifierType identityAuthScheme) {
		// The stored list is extended in place; a new list is stored only when none exists or it
		// is empty.
		List<IdentifierType> identityAuthSchemeList = (List<IdentifierType>) context
				.getProperty("pg.identity.auth.scheme");

		if (CollectionUtils.eitherNullOrEmpty(identityAuthSchemeList)) {
			List<IdentifierType> newIdentityAuthSchemeList = new ArrayList<>();

			newIdentityAuthSchemeList.add(identityAuthScheme);
			context.setProperty("pg.identity.auth.scheme", newIdentityAuthSchemeList);
		} else {
			identityAuthSchemeList.add(identityAuthScheme);
		}
	}

	/**
	 * Extracts the API key value from the query parameters and removes it from the
	 * request URL.
	 * 
	 * @param ctx
	 * @param allQueryParams
	 */
	private static String fromToUrl(MessageContext ctx, List<String> allQueryParams) {
		String returnString = null;
		boolean isAPIKeyParamPresent = false;
		List<String> tempList = new ArrayList<String>();

		for (String queryParam : allQueryParams) {
			// Split on the first '=' only: for "APIKey=a=b" the key taken is "a=b". Parameters
			// without a value such as "flag" or "k=" give no non-empty second part.
			String[] keyAndValue = queryParam.split("=", 2);

			// Entries without a non-empty value are never taken as the key but are kept in
			// tempList for a rebuilt URL.
			if (keyAndValue != null && keyAndValue.length > 1 && !keyAndValue[1].isEmpty()) {
				// only the first one found will be considered
				if (!isAPIKeyParamPresent && isAPIKeyHeaderParam(keyAndValue[0])) {
					isAPIKeyParamPresent = true;
					returnString = keyAndValue[1];
				} else {
					// A second APIKey parameter lands here and stays in the rebuilt URL.
					tempList.add(queryParam);
				}
			} else {
				tempList.add(queryParam);
			}
		}

		if (isAPIKeyParamPresent) {
			// Stored so getApiKeyFromHeader can still return the key after the URL no longer holds
			// it.
			ctx.setProperty("pg.apiKey.headerParam", returnString);

			// URL removal is only supported in axis2 message context
			if (ctx instanceof Axis2MessageContext) {
				removeAPIKeyURLParameter(ctx, tempList);
			}
		}

		return returnString;
	}

	/**
	 * Identifies whether the item is an api key query parameter.
	 * 
	 * @param queryParamName
	 */
	private static boolean isAPIKeyHeaderParam(final String queryParamName) {
		return "APIKey".equalsIgnoreCase(queryParamName);
	}

	/**
	 * Removes the input URL parameter that is the APIKey used for API key
	 * authentication.
	 * 
	 * @param synCtx
	 * @param urlInputParameters
	 */
	private static void removeAPIKeyURLParameter(final MessageContext synCtx, final List<String> urlInputParameters) {
		String address = ((Axis2MessageContext) synCtx).getTo().getAddress();
		int paramterIndex = address.indexOf('?');
		// Keeps the '?' only when parameters remain: "/p?APIKey=k" becomes "/p", "/p?APIKey=k&a=1"
		// becomes "/p?a=1".
		int whereToEnd = urlInputParameters.isEmpty() ? paramterIndex : (paramterIndex + 1);
		String mainAddress = address.substring(0, whereToEnd);
		String queryParams = constructQueryParams(urlInputParameters);
		String finalAddress = mainAddress + queryParams;

		((Axis2MessageContext) synCtx).getTo().setAddress(finalAddress);
		// The body element is removed only after an APIKey query parameter was found in an Axis2
		// context.
		removeAPIKeyFromMessageBody(synCtx);
	}

	/**
	 * Removes the first APIKey element from the soap message body.
	 * 
	 * @param synCtx
	 */
	private static void removeAPIKeyFromMessageBody(MessageContext synCtx) {
		OMElement firstElement = null;

		if (synCtx.getEnvelope() != null && synCtx.getEnvelope().getBody() != null) {
			firstElement = synCtx.getEnvelope().getBody().getFirstElement();
		}

		if (firstElement != null) {
			// Only direct children of the first body element are searched, and only the first
			// match is detached.
			Iterator iter = firstElement.getChildElements();

			while (iter.hasNext()) {
				OMElement element = (OMElement) iter.next();

				if ("APIKey".equalsIgnoreCase(element.getLocalName())) {
					element.detach();
					break;
				}
			}
		}
	}

	/**
	 * Joins the kept parameters with '&' in their original order, with no leading '?'.
	 */
	private static String constructQueryParams(List<String> tempList) {
		if (tempList.isEmpty()) {
			return "";
		}

		StringBuilder returnString = new StringBuilder();
		Object[] queryParamsAsArray = tempList.toArray();

		for (int i = 0; i < (queryParamsAsArray.length - 1); i++) {
			returnString.append(queryParamsAsArray[i]).append("&");
		}

		returnString.append(queryParamsAsArray[queryParamsAsArray.length - 1]);

		return returnString.toString();
	}

	/**
	 * Gets the header value from incoming headers.
	 *
	 * @param synCtx the MessageContext containing the incoming headers.
	 * @param key    the name of the Header whose value is to be returned.
	 * @return the String representing header value
	 */
	public static String getHeaderValue(MessageContext synCtx, String key) {
		Map<String, String> headers = RuntimeHttpUtils.getIncomingRequestHeaders(synCtx);

		return headers.get(key);
	}

	/**
	 * Gets the certificate from corresponding header.
	 *
	 * @param synCtx the MessageContext containing the incoming headers.
	 * @return the certificate .
	 */
	public static X509Certificate getCertificateFromHeader(MessageContext synCtx) {
		try {
			String customCertificateHeader = (String) BaseUtils.getConfigurationPropertyValue("extended",
					"customCertificateHeader");

			logger.traceString(() -> "Custom header key for the certificate is: " + customCertificateHeader);

			// With no configured header name, no certificate is read.
			if (StringUtils.isBlank(customCertificateHeader)) {
				return null;
			}

			String certificate = getHeaderValue(synCtx, customCertificateHeader);

			logger.traceString(() -> "Certificate from custom header is: " + certificate);

			CertToStringAdapter certToStringAdapter = new CertToStringAdapter();
			String decodedCertificate = "";

			// try base64 decoding and see if the decoded string is pemformatted certificate
			if (Base64.isValidBase64Encoding(certificate)) {
				decodedCertificate = new String(java.util.Base64.getDecoder().decode(certificate), "UTF-8");

				if (certToStringAdapter.isCertInPemFormat(decodedCertificate)) {
					return certToStringAdapter.unmarshal(decodedCertificate);
				}
			}

			// Preformat certificate
			String[] certificates = StringUtils.substringsBetween(certificate, "-----BEGIN CERTIFICATE-----",
					"-----END CERTIFICATE-----");

			// substringsBetween returns null when no complete BEGIN/END pair exists.
			if (certificates == null) {
				
				// no complete begin/end marker pair was found, retry on the decoded value
				if (certificate.startsWith("-----BEGIN")) {
					certificates = StringUtils.substringsBetween(EncodingUtils.decodeString(certificate, "UTF-8"),
							"-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
				}

				if (certificates == null) {
					// Otherwise the whole header value is treated as one certificate body.
					certificates = new String[] { certificate };
				}
			}

			StringBuilder sb = new StringBuilder();

			for (String item : certificates) {
				// Line breaks and whitespace are removed so the base64 check and PEM rebuild see a
				// single line.
				item = item.replaceAll("\\r\\n|\\r|\\n|\\s", "");

				// not valid base64, so decode it first
				if (!Base64.isValidBase64Encoding(item)) {

					item = EncodingUtils.decodeString(item, "UTF-8");

				}

				// normalize to PEM format
				sb.append("-----BEGIN CERTIFICATE-----");
				sb.append(System.lineSeparator());
				sb.append(item);
				sb.append(System.lineSeparator());
				sb.append("-----END CERTIFICATE-----");
			}

			return certToStringAdapter.unmarshal(sb.toString());
		} catch (Exception e) {
			logger.debugStackTrace(() -> "Exception occured while gettingCertificate from header. Reason: "
					+ e.getMessage(), e);
		}

		return null;
	}
}
