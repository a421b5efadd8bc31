/*
 * Adds a WS-Security UsernameToken to the outbound SOAP message. process runs three steps in a
 * fixed order: processPipeline reads the utdoc sub-document into fields, configAction builds the
 * token from those fields, and addTokenToHeader writes the token into the envelope. The token has
 * to exist before the last step. Credentials come either from the pipeline or from the request's
 * Basic Authorization header.
 */
package com.zallador.pg.security.ws;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.util.HttpUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;

public class UsernameTokenAction extends BaseMessageAction {

	public static final String DOC_NAME = "utdoc";
	public static final String KEY_USER = "username";
	public static final String KEY_PWD = "password";
	public static final String KEY_PWD_TYPE = "passwordType";
	public static final String KEY_ADD_NONCE = "addNonce";
	public static final String KEY_ADD_CREATED = "addCreated";
	public static final String KEY_SALT = "salt";
	public static final String KEY_ITERATION = "iteration";
	public static final String KEY_USE_MAC = "useMac";

    public static final String KEY_USE_BASIC_AUTH_CREDENTIALS = "useBasicAuthCredentials";
    public static final String HEADER_AUTHORIZATION = "Authorization";
	
	/**
	 * Pipeline values must match these names exactly; anything else becomes NONE.
	 */
	private enum PasswordType { NONE, TEXT, DIGEST }

	String username;
	String password;
	boolean addNonce;
	boolean addCreated;
	boolean useMac;
	byte[] salt;
	int iteration;
	PasswordType pwdType = PasswordType.NONE;
	WSSecUsernameToken token;

	public void process(IData pipeline) {
		try {
			processPipeline(pipeline);
			configAction();
			addTokenToHeader();
		} catch (Exception e) {
			throw new PGException(UsernameTokenAction.class, e, "0050.0603",
					new Object[]{e.getMessage()});
		}		
	}

	/**
	 * Nothing is added when the message has no envelope. The token goes into the existing Security
	 * header or a new one, and the envelope is replaced only when the conversion back to SOAP
	 * succeeds.
	 */
	protected void addTokenToHeader() throws Exception {
		SOAPEnvelope env = msgCtx.getEnvelope();
		if(env != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("0050.0602", toString());
				logger.trace("0050.0600", env.toString());
			}
			Document document = Axis2Util.getDocumentFromSOAPEnvelope(env, false);

			Document newDoc = token.build(document, getSecurityHeader(document));
			if (newDoc != null) {
				SOAPEnvelope newEnv = Axis2Util.getSOAPEnvelopeFromDOMDocument(newDoc, false);
				if (newEnv != null) {
					msgCtx.setEnvelope(newEnv);
					if (logger.isTraceEnabled()) logger.trace("0050.0601", newEnv.toString());				
				}
			}
		}
	}

	protected void configAction() {
		token = new WSSecUsernameToken();
		// With NONE, the token carries only the user name: the password is cleared and no password
		// type is set.
		switch(pwdType) {
			case TEXT:
				token.setPasswordType(WSConstants.PW_TEXT);
				break;
			case DIGEST:
				token.setPasswordType(WSConstants.PW_DIGEST);
				break;
			default:
			    logger.debug("0050.0604");
				password = null;
				token.setPasswordType(null);
				break;
		}
		token.setUserInfo(username, password);
		if (addNonce) {
			token.addNonce();
		}
		if (addCreated) {
			token.addCreated();
		}
		// A derived key is added only when a byte-array salt was supplied; iteration defaults to
		// 1000.
		if (salt != null) {
			token.addDerivedKey(useMac, salt, iteration);
		}
	}

	/**
	 * Settings are read only when the base class found a message context. utdoc must be present,
	 * because its cursor is opened whether or not it was found.
	 */
	protected void processPipeline(IData pipeline) throws Exception {
		if (pipeline != null) {
			IDataCursor cur = pipeline.getCursor();
			IData doc = (IData) IDataUtil.get(cur, DOC_NAME);
			cur.destroy();
			super.processPipeline(doc); //Gets the actor and mustUnderstand
			cur = doc.getCursor();
			try {
				if(msgCtx != null) {

				    // When useBasicAuthCredentials is set, the pipeline's username and password
				    // are ignored.
				    boolean isUseBasicAuth = IDataUtil.getBoolean(cur, KEY_USE_BASIC_AUTH_CREDENTIALS);
                    if (isUseBasicAuth) {
                        useBasicAuthCredentials(msgCtx);
                    } else {
                        username = IDataUtil.getString(cur,KEY_USER);
                        password = IDataUtil.getString(cur,KEY_PWD);
                    }

					String type = IDataUtil.getString(cur, KEY_PWD_TYPE);
					// An empty type keeps the current pwdType, and an unknown or differently cased
					// one such as "text" falls back to NONE.
					if(StringUtils.isNotEmpty(type)) {
						try {
							pwdType = PasswordType.valueOf(type);
						} catch (IllegalArgumentException e) {
							pwdType = PasswordType.NONE;
						}
					}
					addNonce = IDataUtil.getBoolean(cur, KEY_ADD_NONCE);
					addCreated = IDataUtil.getBoolean(cur, KEY_ADD_CREATED);
					Object saltObj = IDataUtil.get(cur, KEY_SALT);
					if (saltObj != null && saltObj instanceof byte[]) {
						salt = (byte[]) saltObj;						
					}
					iteration = IDataUtil.getInt(cur, KEY_ITERATION, 1000);
					useMac = IDataUtil.getBoolean(cur, KEY_USE_MAC);
				}
			} finally {
				cur.destroy();
			}
		}
	}

    /**
     * Takes credentials from a Basic Authorization transport header: the text after "Basic " is
     * Base64-decoded and split at the first colon. For example, "user:pw" gives user and pw,
     * "user:" gives user with a null password, and "user" sets only the user name. Other schemes
     * or a missing header leave both fields as they were.
     */
    private void useBasicAuthCredentials(MessageContext msgCtx) {

        Map headers = (Map) msgCtx.getProperty(MessageContext.TRANSPORT_HEADERS);
        if (headers != null) {
            String authHdr = HttpUtils.getHeaderValue(headers, HEADER_AUTHORIZATION, "");
            if (authHdr.startsWith("Basic ")) {
                    authHdr = new String(Base64.decode(authHdr.substring(6)));
                    int colonIndex = authHdr.indexOf(':');
                    if (colonIndex == -1) {
                        username = authHdr;
                    } else {
                        username = authHdr.substring(0, colonIndex);
                        password = authHdr.substring(colonIndex + 1);
                        if (password != null && password.equals("")) {
                            password = null;
                        }
                    }
            }
        }
    }

    /**
     * The password is always masked, so this text can go into trace logs.
     */
    public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UsernameTokenAction");
		sb.append("{username='").append(username).append('\'');
		sb.append(", addNonce=").append(addNonce);
		sb.append(", addCreated=").append(addCreated);
		sb.append(", useMac=").append(useMac);
		sb.append(", iteration=").append(iteration);
		sb.append(", pwdType=").append(pwdType);
		sb.append(", password='").append("*******").append('\'');
		sb.append('}');
		return sb.toString();
	}
}
