/*
 * Maps the ParameterType that identifies a consumer to the IChecker that tests a request against
 * that kind of credential or address. Every call builds a new checker instance, so nothing is
 * cached or shared between callers.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers.factory;

import com.zallador.pg.evaluate.ParameterType;
import com.zallador.pg.evaluate.consumer.identifier.checkers.ApiKeyChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.CertificateChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.ClientSSLCertificateChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.HostNameChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.HttpTokenChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.IChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.IPRangeChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.KerberosAuthChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.Oauth2TokenChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.WssUserNameTokenChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.XpathChecker;

public class PGCheckerFactory {
	public static IChecker createChecker(ParameterType paramType){
		IChecker checker = null;
		// Switching on a null paramType throws a NullPointerException before any case is tried.
		switch(paramType){
		case apiKey:
			checker = new ApiKeyChecker();
			break;
		case httpBasicAuth:
			checker = new HttpTokenChecker();
			break;
		case oAuth2Token:
			checker = new Oauth2TokenChecker();
			break;
		case wssecX509Token:
			checker = new CertificateChecker();
			break;
		case xpathAddress:
			checker = new XpathChecker();
			break;
		case hostNameAddress:
			checker = new HostNameChecker();
			break;
		case wssecUsernameToken:
			checker = new WssUserNameTokenChecker();
			break;
		case ipAddressRange:
			checker = new IPRangeChecker();
			break;
		case httpsCertificate:
			checker = new ClientSSLCertificateChecker();
			break;
		case kerberosAuth:
			checker = new KerberosAuthChecker();
			break;
		}
		
		// Any ParameterType value without a case above leaves checker null, so callers must handle
		// a null return.
		return checker;
	}
}
