/*
 * Declares the hooks a SOAP authentication handler runs against the Synapse message and its
 * Rampart configuration. The hooks cover new credentials, delegation, and credentials taken from
 * an incoming HTTP Authorization header, a WS-Security username or an X.509 token. Every hook
 * defaults to doing nothing, so implementations override only the modes they support.
 */
package com.zallador.pg.authmode.handlers;

import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;

public interface ISOAPAuthTypeHandler {
	public default void handleNew ( MessageContext synCtx,
			RampartConfig rampartConfig,
			String pwdHandleName )
					throws Exception
	{

	}

	public default void handleIncomingHttpAuthHeader ( MessageContext synCtx,
			RampartConfig rampartConfig )
					throws Exception
	{

	}

	public default void handleIncomingWssUsername ( MessageContext synCtx,
			RampartConfig rampartConfig )
					throws Exception
	{	
	}
	
	public default void handleIncomingX509Token ( MessageContext synCtx,
			RampartConfig rampartConfig )
					throws Exception
	{
		
	}
	

	public default void handleDelegation ( MessageContext synCtx,
			RampartConfig rampartConfig,
			String pwdHandleName )
					throws Exception
	{	
	}
}
