// Stands in for the host server's com.wm.net.AuthenticationHandler: answers an HTTP authentication challenge.
package com.wm.net;

/**
 * Answers an authentication challenge ("WWW-Authenticate") of a server.
 */
public interface AuthenticationHandler {

	/** Tells whether the handler answers a challenge of this kind. */
	boolean canProcess(String authHeader);

	/** Returns the Authorization value answering the challenge. */
	String getHttpAuth(String authHeader);

	/** Returns the Authorization value answering the challenge, with the challenge that follows it. */
	String getHttpAuth(String authHeader, String nextHeader);

	/** Tells whether the connection must stay open between the steps. */
	boolean needKeepAlive();

	/** Releases what the handler holds. */
	void tearDown();
}
