/*
 * Background thread that blocks until server startup has finished, then installs a new
 * PGHTTPTransportListener through the static web services handler setter.
 */
package com.zallador.pg.init;

import com.zallador.pg.axis2.transports.PGHTTPTransportListener;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.Server;

class PGHTTPTransportListenerInitializer extends Thread {
	public void run() {
		Server.waitForStartup();
		HTTPRootWebServicesHandler handler = (HTTPRootWebServicesHandler)HTTPDispatch.getHandler("ws");
		HTTPRootWebServicesHandler.setHTTPTransportListener(new PGHTTPTransportListener());
	}
}
