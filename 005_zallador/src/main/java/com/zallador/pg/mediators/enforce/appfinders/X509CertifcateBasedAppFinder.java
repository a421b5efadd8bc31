/*
 * Base for finders that match applications by HTTPS client certificate. index turns each
 * certificate value of an application into a SHA-256 hex key. hashCertificate is the same function
 * used to build those keys, so a presented certificate hashed with it can be matched against the
 * index.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.consumers.utils.CertToStringAdapter;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public abstract class X509CertifcateBasedAppFinder extends BaseAppFinder implements Mapper<Application> {
	private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(X509CertifcateBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES_IAM.logger();
	
    /**
     * Shared by every subclass; keyed by the httpsCertificate reverse index.
     */
    protected final static KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.httpsCertificate);
    
    public X509CertifcateBasedAppFinder(IdentifierType type) {
    	super(type);
    }
	/**
	 * Returns an empty list for a null application or one with no httpsCertificate identifier.
	 * Empty values are skipped.
	 */
	@Override
	public Collection<String> index(Application app) {
        if(app == null) {
        	return Collections.emptyList();
        }
		ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.httpsCertificate);
        if (identifier == null) {
        	return Collections.emptyList();
        }
        
        CertToStringAdapter certToStringAdapter = new CertToStringAdapter();
        List<String> certs = new ArrayList<>();
        for (String cert : identifier.getAllValues()) {
            if (StringUtils.isEmpty(cert)) {
               continue;
            }
            String decodedCertificate = "";
            try {
            	// Input that is not valid Base64 is taken as already-decoded text; otherwise it is
            	// decoded with the gateway charset.
            	if(!Base64.isValidBase64Encoding(cert)) {
    				decodedCertificate = cert;
    			} else {
    				decodedCertificate = new String(java.util.Base64.getDecoder().decode(cert),Utils.getAPIGatewayCharsetEncoding());
    			}
                String pemFormat = "";
				// When the decoded text is not PEM, the conversion is applied to the original
				// value, not the decoded one.
				if(!certToStringAdapter.isCertInPemFormat(decodedCertificate)) {
			    	pemFormat = certToStringAdapter.convertCertToPemFormat(cert);
			    } else {
			    	pemFormat = decodedCertificate;
			    }
                certs.add(hashCertificate(certToStringAdapter.unmarshal(pemFormat)));
            } catch (Exception ex) {
                iamLogger.debugString(() -> "Invalid certificate " + cert + " " + ex.getMessage());
            }
        }
        return certs;
	}
	
	/**
	 * Re-marshals the certificate before hashing, so two sources for the same certificate produce
	 * the same key after unmarshal.
	 */
	public static String hashCertificate(X509Certificate certificate) throws Exception {
		CertToStringAdapter certToStringAdapter = new CertToStringAdapter();
		return DigestUtils.sha256Hex(certToStringAdapter.marshal(certificate));
	}
}
