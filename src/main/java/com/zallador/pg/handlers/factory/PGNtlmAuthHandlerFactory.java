/*
 * Plugs the NTLM and Negotiate handler into the server's authentication handler framework.
 * canProcess decides whether a request header applies, and create returns a fresh
 * PGNtlmAuthHandler on each call. getWeight and getName give the factory its rank and its label.
 * The static isTransparentMode is the shared test that the handler also calls.
 */
package com.zallador.pg.handlers.factory;

import com.zallador.pg.handlers.PGNtlmAuthHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.AuthenticationHandler;
import com.wm.net.AuthenticationHandlerFactory;
import com.wm.util.Config;

public class PGNtlmAuthHandlerFactory implements AuthenticationHandlerFactory {

	static final String NTLM = "NTLM";
	static final String NEGOTIATE = "Negotiate";

	public boolean canProcess(String authHdr) {
		boolean disableHandler = Config.getBooleanProperty(false,"watt.pg.disableNtlmAuthHandler");
		if(disableHandler)
			return false;
		else
			return(isTransparentMode()  && ((authHdr.indexOf(NTLM) != -1) || (authHdr.indexOf(NEGOTIATE) != -1)));
	}

	public int getWeight() {
		return 50;
	}

	public String getName() {
		return "PG NTLM Authentication Handler";
	}
	/**
	 * Returns true only when the current thread has an invocation state that holds private data
	 * under "Mediator-TransparentMode". The value itself is never read, so any non-null object
	 * counts.
	 */
	public static boolean isTransparentMode() {
		boolean isMediatorInTransMode = false;
		Object MedTransMode = null;


		if (InvokeState.getCurrentState()!=null)
			MedTransMode = InvokeState.getCurrentState().getPrivateData("Mediator-TransparentMode");

	  	isMediatorInTransMode = MedTransMode !=null;
        return isMediatorInTransMode;
        }



	public AuthenticationHandler create() {
		return new PGNtlmAuthHandler();
	}



}
