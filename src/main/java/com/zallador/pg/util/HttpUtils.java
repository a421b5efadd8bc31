/*
 * Reads and edits the HTTP transport headers that Synapse and Axis2 message contexts keep as a map
 * under the "TRANSPORT_HEADERS" property, matching header names without regard to case. From those
 * headers it derives caller details: the Basic-auth user, password and domain, a bearer token, and
 * the client IP from X-Forwarded-For. getHeaders stores a new empty map in the context when none
 * exists, so later edits through setHeaderValue or removeHeader change the context's own map. It
 * also records an HTTP status code and picks the end-entity certificate from a chain.
 */
package com.zallador.pg.util;

import java.security.cert.X509Certificate;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.util.Base64;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class HttpUtils {

    public static final String X_FORWARDED_HEADER = "X-Forwarded-For";
    public static final String DELIMITER = ",";

    // ----------------------------------------------------------------
    // fields
    // ----------------------------------------------------------------
    private static final WmJournalLogger logger =
            new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS).logger();

    /**
     * Used only to put a correlation ID into the error log written by getRequestHeaders.
     */
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    // ----------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------

    public static String getHttpUser(MessageContext msgCtx) {
        // Stays empty when there is no Authorization header, it is not Basic, or the decoded text
        // has no colon.
        String username = "";
        String authzHdr = getAuthorizationHeader(msgCtx);
        if (StringUtils.isNotEmpty(authzHdr)) {
            username = getUser(authzHdr);
        }
        return username;
    }

    public static String getAuthorizationHeader(MessageContext msgCtx) {
        Map<String, String> headers = getHeaders(msgCtx);
        // An absent header yields an empty string rather than null, so callers can test it with
        // isNotEmpty or length without a null check.
        return getHeaderValue(headers, "Authorization", "");
    }

    public static void setHeaderValue(Map<String, String> headers, String headerName, String headerValue) {
        // Removing first drops an entry whose key differs only in case, such as "authorization",
        // so the map does not end up holding two spellings of the same header.
        removeHeader(headers, headerName);
        headers.put(headerName, headerValue);
    }

    public static String getHeaderValue(Map<String, String> headers, String headerName, String defaultVal) {
        String val = defaultVal;
        if (headers != null && !headers.isEmpty()) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                // If several keys differ only in case, the first one in key-set iteration order
                // wins, and that order is not defined for a HashMap.
                if (key.equalsIgnoreCase(headerName)) {
                    val = headers.get(key);
                    break;
                }
            }
        }
        return val;
    }

    public static boolean removeHeader(Map<String, String> headers, String headerName) {
        boolean isRemoved = false;
        if (headers != null && !headers.isEmpty()) {
            // The exact key is tried first so that the usual case skips the scan.
            if (headers.containsKey(headerName)) {
                isRemoved = headers.remove(headerName) != null;
            } else {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    if (key.equalsIgnoreCase(headerName)) {
                        // Breaking right after the remove matters: going on iterating the key set
                        // after changing the map would throw ConcurrentModificationException.
                        isRemoved = headers.remove(key) != null;
                        break;
                    }
                }
            }
        }
        return isRemoved;
    }

    private static String getUser(String basicAuth) {
        String username = "";
        String[] userPwd = getUserAndPassword(basicAuth);
        if (userPwd != null && userPwd.length > 0) {
            username = userPwd[0];
        }
        return username;
    }


    public static String[] getUserAndPassword(String basicAuth) {
        String[] values = null;

        // The prefix check is case-sensitive. The six characters "Basic " are cut off and the rest
        // is decoded with the platform default charset.
        if (basicAuth.startsWith("Basic ")) {
            String decStr = new String(Base64.decode(basicAuth.substring(6)));

            int backSlash = decStr.indexOf('\\');
            int forwardSlash = decStr.indexOf('/');

            // A backslash takes priority over a forward slash as the domain separator.
            int domainCheck = (backSlash != -1) ? backSlash : forwardSlash;
            values = getUserNameAndPassword(values, decStr, domainCheck);
        }

        return values;
    }

    private static String[] getUserNameAndPassword(String[] values, String decStr, int domainCheck) {
        int i = decStr.indexOf(':');
        if (i != -1) {
            // a separator found only in the password part does not denote a domain
            if (domainCheck > i) {
                domainCheck = -1;
            }
            String userName = decStr.substring(domainCheck + 1, i);
            // Everything after the first colon is the password, so colons inside a password are
            // kept.
            String password = decStr.substring(i + 1, decStr.length());
            String domainName = (domainCheck != -1) ? decStr.substring(0, domainCheck) : null;

            values = new String[] { userName, password, domainName };
        }
        return values;
    }

    /**
     * Retrieves the OAuth2 token from the message context. It will strip out the bearer from the token.
     * 
     * @param message
     * @return
     */
    public static String getOAuth2Token(MessageContext message) {
        String authHeader = getAuthorizationHeader(message);

        // "bearer" is matched in any case, and seven characters (the word plus one space) are
        // dropped, so "Bearer abc" gives "abc". A length above 7 ensures that something is left.
        if (authHeader.length() > 7 && authHeader.toLowerCase().startsWith("bearer")) {
            return authHeader.substring(7);
        }

        return "";
    }

    /**
     * Given the X-Forwarded-For HTTP header, get the originator IP address which is the first element of the header's
     * value after split by comma. If there are multiple comma-separated values, the elements before are from proxies
     * 
     * @param xFrwdHeader The value of the X-Forwarded-For header
     * @return Best guess of the originating IP address. Null means not sure
     */
    public static String parseXForwardedForHeader(String xFrwdHeader) {
        String clientIP = null;
        if (StringUtils.isNotBlank(xFrwdHeader)) {
            String[] allProxies = xFrwdHeader.split(DELIMITER);
            clientIP = allProxies[0];
        }
        return clientIP;
    }

    public static Map<String, String> getHeaders(MessageContext synCtx) {
        // Going through MessageContextUtils means that for an Axis2MessageContext the map is read
        // from and stored in the underlying Axis2 context.
        Map<String, String> headers = (Map<String, String>) MessageContextUtils.getProperty(synCtx,
                "TRANSPORT_HEADERS");
        if (headers == null) {
            headers = new HashMap<String, String>();
            MessageContextUtils.setProperty(synCtx, "TRANSPORT_HEADERS",
                    headers);
        }
        return headers;
    }

    public static Map<String, String> getHeaders(org.apache.axis2.context.MessageContext axisContext) {
        Map<String, String> headers = (Map<String, String>) axisContext
                .getProperty("TRANSPORT_HEADERS");
        if (headers == null) {
            headers = new HashMap<String, String>();
            axisContext.setProperty("TRANSPORT_HEADERS", headers);
        }
        return headers;
    }

    public static Map<String, String> getHeaders(MessageContextUtils.ContextWrapper msgCtx) {
        Map<String, String> headers = (Map<String, String>) msgCtx
                .getProperty("TRANSPORT_HEADERS");
        if (headers == null) {
            headers = new HashMap<String, String>();
            msgCtx.setProperty("TRANSPORT_HEADERS", headers);
        }
        return headers;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getRequestHeaders(MessageContext synCtx) {
        // Unlike getHeaders, this never creates a map. Axis2 contexts read the headers of the
        // operation's inbound "In" message, so they are still available while handling the
        // response. The result is null when there is no operation context or inbound message, or
        // when the lookup fails (that failure is logged).
        if (synCtx instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            OperationContext operationContext = mc.getOperationContext();
            if (operationContext != null) {
                org.apache.axis2.context.MessageContext messageContext = null;

                try {
                    messageContext = operationContext
                            .getMessageContext("In");
                } catch (AxisFault e) {
                    logger.error("0070.0137", pgUgen.getCorrelationIDFromMsgCntx(mc), e);
                }
                if (messageContext != null) {
                    return (Map<String, String>) messageContext
                            .getProperty("TRANSPORT_HEADERS");
                }
            }
            return null;
        } else {
            return (Map<String, String>) synCtx
                    .getProperty("incoming.transport.headers");
        }
    }

    public static void setErrorCode(MessageContext synCtx, int statusCode) {

        // The status code is stored as a boxed Integer. The companion flag is stored as the string
        // "true", not a Boolean.
        MessageContextUtils.setProperty(synCtx, HTTPConstants.MC_HTTP_STATUS_CODE,
                statusCode);
        MessageContextUtils.setProperty(synCtx, "pg.retain.error.code", "true");
    }

    public static String getClientIPFromXforwardedHeader(MessageContextUtils.ContextWrapper msgCtx) {

        Map<String, String> headers = getHeaders(msgCtx);
        // A missing header becomes an empty string, which the parser treats as blank and turns
        // into null.
        String xForwardedForHeader = getHeaderValue(headers, HttpUtils.X_FORWARDED_HEADER, "");

        return parseXForwardedForHeader(xForwardedForHeader);
    }

	/**
	 * Gives the end-entity certificate of a chain: the one that issued no other certificate of
	 * the chain. Null for a null or empty chain.
	 */
	public static X509Certificate getLeafCertificateFromChain(X509Certificate[] certChain) {
		if (certChain == null || certChain.length == 0) {
			return null;
		}
		// Each certificate is compared with every other one. For example, with [intermediate,
		// leaf, root], the root issued the intermediate and the intermediate issued the leaf, so
		// the leaf is returned. The identity check keeps a self-signed root from counting as
		// issuing itself.
		for (X509Certificate candidate : certChain) {
			boolean issuedAnother = false;
			for (X509Certificate other : certChain) {
				if (other != candidate && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
					issuedAnother = true;
					break;
				}
			}
			if (!issuedAnother) {
				return candidate;
			}
		}
		// Reached only when every entry issued another entry, such as two certificates that
		// cross-issue each other; the first entry is then used.
		return certChain[0];
	}
}
