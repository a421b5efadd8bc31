package com.zallador.pg.evaluate.validators.factory;

import com.zallador.pg.evaluate.ClientSSLCertificateValidator;
import com.zallador.pg.evaluate.ParameterType;
import com.zallador.pg.evaluate.validators.ApiKeyBasedValidator;
import com.zallador.pg.evaluate.validators.CertificateBasedValidator;
import com.zallador.pg.evaluate.validators.HostNameBasedValidator;
import com.zallador.pg.evaluate.validators.HttpTokenBasedValidator;
import com.zallador.pg.evaluate.validators.IPRangeBasedValidator;
import com.zallador.pg.evaluate.validators.IValidator;
import com.zallador.pg.evaluate.validators.KerberosAuthValidator;
import com.zallador.pg.evaluate.validators.Oauth2TokenBasedValidator;
import com.zallador.pg.evaluate.validators.WssUserNameTokenBasedValidator;
import com.zallador.pg.evaluate.validators.XpathBasedValidator;

/**
 * Maps each supported ParameterType to a new validator object; every call builds a fresh instance,
 * so nothing is shared between callers.
 */
public class PGValidatorFactory {

	/**
	 * createValidator:
	 *
	 * Only the parameter types below are supported for 
	 * policy enforcement for submitters.
	 * If there is any other type then we need to modify this 
	 * and generate a corresponding validator for the same.
	 *
	 * @param paramType the parameter type to validate
	 * @return the matching validator, or null for an unsupported type
	 */
	public static IValidator createValidator(ParameterType paramType){

		IValidator validator = null;

		// A switch on an enum throws NullPointerException for a null paramType before any case is
		// tried.
		switch(paramType) {

		case apiKey:
			validator = new ApiKeyBasedValidator();
			break;

		case oAuth2Token:
			validator = new Oauth2TokenBasedValidator();
			break;

		case wssecUsernameToken:
			validator = new WssUserNameTokenBasedValidator();
			break;

		case httpBasicAuth:
			validator = new HttpTokenBasedValidator();
			break;

		case httpsCertificate:
			// The two certificate types map to different classes; swapping these cases changes
			// which check runs.
			validator = new ClientSSLCertificateValidator();
			break;

		case wssecX509Token:
			validator = new CertificateBasedValidator();
			break;

		case xpathAddress:
			validator = new XpathBasedValidator();
			break;

		case ipAddressRange:
			validator = new IPRangeBasedValidator();
			break;

		case hostNameAddress:
			validator = new HostNameBasedValidator();
			break;
			
		case kerberosAuth:
			validator = new KerberosAuthValidator();
			break;

		// Any constant without a case lands here and yields null, so a new ParameterType value
		// needs its own case.
		default:
			/*
			 * No other validator exists. In this case we
			 * simply return null and the caller of
			 * createValidator can do a null check.
			 */
		}

		return validator;
	}

}
