package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;

/**
 * This exception should be thrown from enforcements when the consumer request
 * should be rejected for any reason, but when you don't want that request to
 * generate a policy violation event. Specifically this is to be used in the 
 * cases such as a malformed request or a consumer failing Basic checks.
 * 
 * 
 * 
 */
public class RejectedRequestException extends PgMenException implements IRejectedRequestException {

	/**
	 * Thrown where a request is refused without a policy violation event.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * The caller supplies bundle, key, arguments and class loader; all four go straight to
	 * PgMenException.
	 */
	public RejectedRequestException(String inBundleName, String inKey, Object[] inArgs, ClassLoader inLoader) {
		super(inBundleName, inKey, inArgs, inLoader);
	}

	/**
	 * The bundle name and its class loader come from the source class, so the key is looked up
	 * beside that class.
	 */
	public RejectedRequestException(Class<?> source, String inKey, Object[] inArgs) {
		super(PGLoggingResources.getBundleName(source), inKey, inArgs, source.getClassLoader());
	}
	
	
}

/**
 * End of RejectedRequestException.java
 */
