package com.zallador.pg.evaluate.validators;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.evaluate.Parameter;

import java.security.cert.X509Certificate;

import org.apache.synapse.MessageContext;

/**
 * Validates the request against the 'X509 certificate in WSSE header'. 
 * If the request has 'X509 certificate in WSSE header', then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class CertificateBasedValidator implements IValidator{

	/**
	 * Passes on the presence of a request certificate alone. The certificate is not compared with
	 * the parameter or a consumer, and authenticate is ignored.
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx,
			boolean authenticate) {
		boolean isSuccessful = false;
		X509Certificate incomingCert= WSSUtil.getRequestCert(ctx);
		if(incomingCert!=null){
			isSuccessful = true;
		}
		
		if (!isSuccessful){
			log.error("0070.0105");
		}
		return isSuccessful;
	}
}
