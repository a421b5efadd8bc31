/*
 * Signs a SAML assertion into the WS-Security header of a DOM document with WSS4J. The setters
 * store the key alias, password, crypto, security header and parts to sign, and sign reads all of
 * them, so they should be set before it is called.
 */
package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.security.ws.saml.IAssertionSigner;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.saml.WSSecSignatureSAML;
import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLAssertionSigner implements IAssertionSigner {
	String alias, pwd;
	Crypto crypto;
	WSSecHeader secHdr;
	List<WSEncryptionPart> parts;

	//****** Actual methods **********//

	@Override
	public Document sign(OMElement assertionEl, Document doc) {
		Document newDoc = null;
		if(assertionEl != null){
			WSSecSignatureSAML signer = new WSSecSignatureSAML();
			signer.setKeyIdentifierType( 1 );
			signer.setUserInfo(alias, pwd);
			signer.setParts(parts);
			try{
				// Inserts the security header into doc first, so the signature and assertion built
				// next have a header to go into.
				secHdr.insertSecurityHeader(doc);
				Element domEl = XMLUtils.toDOM(assertionEl);
				// The same crypto, alias and password serve both as user and as issuer key
				// material.
				newDoc = signer.build(doc, crypto, new AssertionWrapper(domEl),crypto, alias, pwd, secHdr);
			}
			catch(Exception e){
				e.printStackTrace();
				logger.error("0050.0396", e);
			}//end of try-catch.

		}//end of if.
		// Null when assertionEl is null or signing throws; failures are only logged.
		return newDoc;
	}//end of sign.

	@Override
	public void setKeyAlias(String keyAlias) {
		this.alias = keyAlias;
	}//end of setKeyAlias.

	@Override
	public void setKeyPassword(String keyPwd) {
		this.pwd = keyPwd;
	}//end of setKeyPassword.

	@Override
	public void setSecurityHeader(WSSecHeader secHdr) {
		this.secHdr = secHdr;
	}//end of setSecurityHeader.

	@Override
	public void setCrypto(Crypto crypto) {
		this.crypto = crypto;
	}//end of setCrypto.

	@Override
	public void setParts(List<WSEncryptionPart> parts) {
		this.parts = parts;
	}//end of setParts.

}//end of SAMLAssertionSigner.
