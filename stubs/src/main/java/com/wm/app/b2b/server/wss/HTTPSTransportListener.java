// Stands in for the host server's com.wm.app.b2b.server.wss.HTTPSTransportListener: the HTTPS variant of the web service listener.
package com.wm.app.b2b.server.wss;

/**
 * The web service listener for requests that came in over HTTPS.
 */
public class HTTPSTransportListener extends HTTPTransportListener {
}
