/*
 * Signs a DOM document with WSS4J's WSSecSignature, using settings kept in bean properties.
 * Callers set the crypto, key alias, key password and optional parts or algorithms, then call
 * sign. sign copies each field into a new WSSecSignature and builds the signature into the
 * security header that is given or newly inserted. Empty algorithm strings leave WSSecSignature's
 * own defaults in effect.
 */
package com.zallador.pg.security.ws.utils;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Document;

public class SignatureHelper
{
	/**
	 * Holds the parts handed to WSSecSignature.setParts. It is created lazily as an empty Vector
	 * by getPartsToSign.
	 */
	Vector partsToSign;

	boolean useSingleCert;

	String keyAlias;

	String keyPwd;

	Crypto signatureCrypto;

	/**
	 * Defaults to issuer/serial-number key identification unless a caller sets another WSConstants
	 * value.
	 */
	int keyIdentifierType = WSConstants.ISSUER_SERIAL;

	String signatureAlgorithm;

	String c14nAlgorithm;

	public Document sign(Document doc, WSSecHeader securityHeader) throws WSSecurityException
	{
		// A null document is returned unchanged and nothing is signed.
		Document updatedDoc = doc;
		if (doc != null)
		{
			WSSecSignature wsSecSig = new WSSecSignature();
			wsSecSig.setParts(getPartsToSign());
			wsSecSig.setKeyIdentifierType(keyIdentifierType);
			wsSecSig.setUseSingleCertificate(useSingleCert);
			if (StringUtils.isNotEmpty(signatureAlgorithm))
				wsSecSig.setSignatureAlgorithm(signatureAlgorithm);
			if (StringUtils.isNotEmpty(c14nAlgorithm))
				wsSecSig.setSigCanonicalization(c14nAlgorithm);

			// The alias picks the private key in signatureCrypto, and keyPwd unlocks it.
			wsSecSig.setUserInfo(keyAlias, keyPwd);

			// If secHeader was not provided insert a new one into the document.
			if (securityHeader == null)
			{
				// A new header is inserted into doc before build so that the signature has a
				// Security element to go into.
				securityHeader = new WSSecHeader();
				securityHeader.insertSecurityHeader(doc);
			}

			updatedDoc = wsSecSig.build(doc, signatureCrypto, securityHeader);
		}

		return updatedDoc;
	}

	/**
	 * Never returns null, so sign can always pass a list, and a caller can add parts to the
	 * returned Vector directly.
	 */
	public Vector getPartsToSign()
	{
		if (partsToSign == null)
			partsToSign = new Vector();
		return partsToSign;
	}

	public void setPartsToSign(Vector partsToSign)
	{
		this.partsToSign = partsToSign;
	}

	public boolean isUseSingleCert()
	{
		return useSingleCert;
	}

	public void setUseSingleCert(boolean useSingleCert)
	{
		this.useSingleCert = useSingleCert;
	}

	public String getKeyAlias()
	{
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias)
	{
		this.keyAlias = keyAlias;
	}

	public Crypto getSignatureCrypto()
	{
		return signatureCrypto;
	}

	public void setSignatureCrypto(Crypto signatureCrypto)
	{
		this.signatureCrypto = signatureCrypto;
	}

	public int getKeyIdentifierType()
	{
		return keyIdentifierType;
	}

	public void setKeyIdentifierType(int keyIdentifierType)
	{
		this.keyIdentifierType = keyIdentifierType;
	}

	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm)
	{
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getC14nAlgorithm()
	{
		return c14nAlgorithm;
	}

	public void setC14nAlgorithm(String algorithm)
	{
		c14nAlgorithm = algorithm;
	}

	public String getKeyPwd()
	{
		return keyPwd;
	}

	public void setKeyPwd(String keyPwd)
	{
		this.keyPwd = keyPwd;
	}

}
