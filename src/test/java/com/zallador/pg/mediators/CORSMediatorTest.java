/*
 * Drives CORSMediator with a RestMessageContext that carries the given incoming headers and, for a
 * preflight, a flag property. It sums the result in one string: whether mediation continued, the
 * HTTP status property, and the added transport headers sorted by name. The shared mediator allows
 * two origin patterns, GET and PUT, and the Content-Type header. It exposes X-Total, sets a max
 * age of 600 and allows credentials.
 */
package com.zallador.pg.mediators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis2.transport.http.HTTPConstants;
import org.junit.Test;

import com.zallador.pg.rest.RestMessageContext;

/**
 * CORS: an Origin must match one allowed pattern as a whole (else 403); a preflight must ask for an allowed method
 * (else 405) and only allowed headers (else 403); the answer carries the CORS headers of the outcome.
 */
public class CORSMediatorTest {

	/**
	 * Origins are regular expressions, so dots are escaped, and \\d+ lets the localhost pattern
	 * take any port number.
	 */
	private static final CORSMediator CORS = new CORSMediator(
			Arrays.asList("https://app\\.example\\.com", "http://localhost:\\d+"), Arrays.asList("GET", "PUT"),
			Arrays.asList("Content-Type"), Arrays.asList("X-Total"), 600, true);

	/** The outcome, the status set and the response headers added, for a request with the given headers. */
	private static String cors(CORSMediator cors, boolean preflight, String... headers) {
		// Headers come as name, value pairs in a case-sensitive map, so the lower-case origin key
		// below checks that the mediator still finds it.
		Map<String, String> incoming = new HashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2) {
			incoming.put(headers[i], headers[i + 1]);
		}
		RestMessageContext synCtx = new RestMessageContext();
		synCtx.setProperty(RestMessageContext.INCOMING_TRANSPORT_HEADERS, incoming);
		if (preflight) {
			synCtx.setProperty("preflightCORSResponse", "true");
		}
		boolean passed = cors.mediate(synCtx);
		// Copying into a TreeMap makes the string independent of the map's order; no added headers
		// show as {}.
		Object added = synCtx.getProperty("TRANSPORT_HEADERS");
		return passed + " " + synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) + " "
				+ (added == null ? "{}" : new TreeMap<Object, Object>((Map<?, ?>) added));
	}

	@Test
	public void originMustMatchAnAllowedPatternWhole() {
		// An actual request from an allowed origin echoes that origin, adds credentials and
		// exposed headers, and sets no status.
		assertEquals("true null {Access-Control-Allow-Credentials=true, Access-Control-Allow-Origin=https://app.example.com,"
				+ " Access-Control-Expose-Headers=X-Total}", cors(CORS, false, "origin", "https://app.example.com"));
		assertEquals("true null {Access-Control-Allow-Credentials=true, Access-Control-Allow-Origin=http://localhost:8080,"
				+ " Access-Control-Expose-Headers=X-Total}", cors(CORS, false, "Origin", "http://localhost:8080"));
		// Matching covers the whole origin: a longer host that begins with an allowed one, and a
		// port containing a letter, both get 403 and no headers. A request without Origin passes
		// untouched.
		assertEquals("false 403 {}", cors(CORS, false, "Origin", "https://app.example.com.evil.net"));
		assertEquals("false 403 {}", cors(CORS, false, "Origin", "http://localhost:80x"));
		assertEquals("true null {}", cors(CORS, false, "Accept", "*/*"));
		// With the wildcard pattern the origin is answered with *, and credentials false is still
		// written.
		assertEquals("true null {Access-Control-Allow-Credentials=false, Access-Control-Allow-Origin=*}",
				cors(new CORSMediator(Arrays.asList("*"), null, null, null, -1, false), false, "Origin", "http://x"));
	}

	@Test
	public void preflightNeedsAnAllowedMethodAndOnlyAllowedHeaders() {
		// The expected method list is joined in HashSet order, the order this assertion expects
		// from the mediator. The requested method and header are given in lower case and still
		// match.
		assertEquals("true null {Access-Control-Allow-Credentials=true, Access-Control-Allow-Headers=Content-Type,"
				+ " Access-Control-Allow-Methods=" + String.join(",", new HashSet<String>(Arrays.asList("GET", "PUT")))
				+ ", Access-Control-Allow-Origin=http://localhost:1, Access-Control-Max-Age=600}",
				cors(CORS, true, "Origin", "http://localhost:1", "Access-Control-Request-Method", "put",
						"Access-Control-Request-Headers", "content-type"));
		// A method outside GET and PUT, or none at all, gives 405. A requested header outside the
		// allowed list gives 403 even when the others are allowed.
		assertEquals("false 405 {}", cors(CORS, true, "Origin", "http://localhost:1",
				"Access-Control-Request-Method", "DELETE"));
		assertEquals("false 405 {}", cors(CORS, true, "Origin", "http://localhost:1"));
		assertEquals("false 403 {}", cors(CORS, true, "Origin", "http://localhost:1", "Access-Control-Request-Method",
				"GET", "Access-Control-Request-Headers", "Content-Type,X-Secret"));
		// names listed with a space after the comma, as many clients send them
		assertEquals("true", cors(new CORSMediator(Arrays.asList("*"), Arrays.asList("GET"), Arrays.asList("Content-Type",
				"X-Token"), null, -1, false), true, "Origin", "http://x", "Access-Control-Request-Method", "GET",
				"Access-Control-Request-Headers", "Content-Type, X-Token").split(" ")[0]);
	}
}
