/*
 * Sends email events over SMTP, or over SMTPS when TLS is enabled, using JavaMail. onLazyInit
 * builds a Session and an unconnected Transport from the configured host, port, timeout and
 * optional credentials. onSend turns an EmailMessage into a multipart MIME message with one text
 * part plus one part per attached resource, then hands it to sendIt. sendIt connects the transport
 * on demand and sends the message. onSend and sendIt use session and transport, which are set only
 * in onLazyInit, so that must run first. When no password has been set, it is fetched from the
 * "passman" bean by handle, and transport and connection events are logged at debug level.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PropertyUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

public class EmailSender extends EventSender implements TransportListener, ConnectionListener {
	
	/**
	 * Handle passed to the password manager in refreshPassword to look up the SMTP password.
	 */
	protected static final String PW_HANDLE = "pg.email.password";
	
	public static final String DEBUG = "mail.debug";
	public static final String PROTOCOL = "mail.transport.protocol";

	public static final String BEAN_NAME = "EmailSender";
	
	private String smtpHost;
	/**
	 * Default port 25 is written into mail.<protocol>.port in onLazyInit for both smtp and smtps,
	 * so TLS users must set the port explicitly if their server differs.
	 */
	private int smtpPort = 25;
	private String userName;
	private String password;
	private String from;
	private boolean isTLSEnabled;
	private Session session;
	/**
	 * Set to true only in onLazyInit when both user name and password are non-empty; sendIt then
	 * connects with explicit credentials.
	 */
	private boolean _useAuth = false;
	private Transport transport;
	private EmailResourceHandler emailResourceHandler = null;
	/**
	 * Used to encode address personal names, the subject and the body text, and copied into the
	 * JVM-wide system property mail.mime.charset.
	 */
	private String charSet = "US-ASCII";

	/**
	 * Milliseconds, applied as both connection and read timeout in onLazyInit; changing it
	 * afterwards does not alter the already built session.
	 */
	protected int _timeout = 500; 

	private IPasswordManager passMan;
	
	static final PGLoggingResources LOG_RES = new PGLoggingResources(EmailSender.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	/**
	 * Constructor
	 *
	 */
	public EmailSender() {
		setDestinationConfigType(DestinationConfigType.SMTP);
	}
	
	/**
	 * Splits on commas, so "a@x,b@y" gives two addresses; StringTokenizer skips empty tokens, and
	 * an empty string gives a zero-length array.
	 */
	private Address[] getRecipients(String to) throws Exception {
		StringTokenizer st = new StringTokenizer(to,",");
		Address[] recipients = new InternetAddress[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()){
			String addr = st.nextToken();
			recipients[i++] = new InternetAddress(addr, null, getCharSet());
		}
		return recipients;		
	}

	/**
	 * Given to the Session only when auth is enabled; it reads the outer userName and password
	 * fields at the moment JavaMail asks, not when it is created.
	 */
	class EmailAuthenticator extends Authenticator {
		protected PasswordAuthentication getPasswordAuthentication() {

			byte[] pwd = password.getBytes();
				
			return new PasswordAuthentication(userName,new String(pwd));
		}
	}

	/**
	 * @return the smtpHost
	 */
	public String getSmtpHost() {
		return smtpHost;
	}

	/**
	 * @param smtpHost the smtpHost to set
	 */
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	/**
	 * @return the smtpPort
	 */
	public int getSmtpPort() {
		return smtpPort;
	}

	/**
	 * @param smtpPort the smtpPort to set
	 */
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	/**
	 * @return the charSet
	 */
	public String getCharSet() {
		return charSet;
	}

	/**
	 * @param charSet the charSet to set
	 */
	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswordHandle() {
		return PW_HANDLE;
	}
	
	/**
	 * @return the password
	 */
	public String getPassword() {
		// A null or empty password triggers a lookup; if the lookup finds nothing, the field stays
		// as it was and is returned unchanged.
		String pw = this.password;
		if (nullOrEmpty(pw)) {
			refreshPassword();
		}
		return password;
	}
	
	/**
	 * Overwrites the password only when the lookup returns a non-empty value; any exception from
	 * the lookup is logged and rethrown wrapped in a PgMenException.
	 */
	private void refreshPassword() {
		try {
			String pw = lookupPassword(PW_HANDLE);
			if (neitherNullNorEmpty(pw)) {
				setPassword(pw);
			}
		}
		catch(Exception e) {
			Object[] params = new Object[] { e.getLocalizedMessage() };
			LOG_RES.logger().error("0205.0363", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0363", params, e, CLASS_LOADER);			
		}
	}

	/**
	 * @param password the password to set
	 */
	protected void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		// Fallback sender is the gateway target name plus "@" plus the local host name, e.g.
		// "gw1@mailhost"; any failure yields "", which onSend treats as having no sender.
		String fromAddr = this.from;
		if (StringUtils.isEmpty(fromAddr)) {
			try {
				fromAddr = PolicyGateway.getInstance().getTargetName() + "@" + InetAddress.getLocalHost().getHostName();
			} catch( Throwable t) {
				fromAddr="";
			}
		}
        
		return fromAddr;
	}

	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * @return the isTLSEnabled
	 */
	public boolean isTLSEnabled() {
		return isTLSEnabled;
	}

	/**
	 * @param TLSEnabled the isTLSEnabled to set
	 */
	public void setTLSEnabled(boolean TLSEnabled) {
		this.isTLSEnabled = TLSEnabled;
	}

	/**
	 * Set the timeout for socket connection and read
	 * @param timeout in milliseconds
	 */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}
	
	/**
	 * Get the timeout for socket connection and read
	 * @return timeout in milliseconds
	 */
	public int getTimeout() {
		return _timeout;
	}
		
	
	/**
	 * TransportListener method
	 */
	public void messageDelivered(TransportEvent transportEvent) {
		LOG_RES.logger().debug("0205.0356", new Object[] { transportEvent.getSource() + "/" + transportEvent.getMessage() });
	}

	/**
	 * TransportListener method
	 */
	public void messageNotDelivered(TransportEvent transportEvent) {
		LOG_RES.logger().debug("0205.0356", new Object[] { transportEvent.getSource() + "/" + transportEvent.getMessage() });
		
	}

	/**
	 * TransportListener method
	 */
	public void messagePartiallyDelivered(TransportEvent transportEvent) {
		LOG_RES.logger().debug("0205.0356", new Object[] { transportEvent.getSource() + "/" + transportEvent.getMessage() });
	}

	/**
	 * ConnectionListener method
	 */
	public void closed(ConnectionEvent connectionEvent) {
		LOG_RES.logger().debug("0205.0356", new Object[] { connectionEvent.getSource() + "/CLOSED" });
	}

	/**
	 * ConnectionListener method
	 */
	public void disconnected(ConnectionEvent connectionEvent) {
		LOG_RES.logger().debug("0205.0356", new Object[] { connectionEvent.getSource() + "/DSCON" });
	}

	/**
	 * ConnectionListener method
	 */
	public void opened(ConnectionEvent connectionEvent) {
		LOG_RES.logger().debug("0205.0356", new Object[] { connectionEvent.getSource() + "/OPENED" });
		
	}

	/**
	 * @see com.zallador.pg.pgmen.events.EventSender#onDestroy()
	 */
	@Override
	protected void onDestroy() throws Exception {
		// Close failures are logged as warnings and swallowed so destruction always completes.
		if (transport != null) {
			try {
				transport.close();
			}
			catch(Throwable t) {
				LOG_RES.logger().warn("0205.0352", new Object[] { t.getMessage() }, t);
			}
		}
	}

	/**
	 * @see com.zallador.pg.pgmen.events.EventSender#onInit()
	 */
	@Override
	protected void onInit() throws Exception {
	}

	/**
	 * @see com.zallador.pg.pgmen.events.EventSender#onLazyInit()
	 */
	@Override
	protected void onLazyInit() throws Exception {
		
		Properties mailProps = new Properties();
        // JavaMail protocol debugging follows the logger's trace level.
        mailProps.put( DEBUG, (LOG_RES.logger().isTraceEnabled())+"" );
        // STARTTLS is turned off; TLS is only available as implicit SSL through the smtps protocol
        // and the custom socket factory set below.
        mailProps.setProperty("mail.smtp.starttls.enable", "false");
        mailProps.setProperty("mail.smtp.socketFactory.fallback", "false");
        String protocol = null;
        // The chosen protocol prefixes every later key, e.g. with TLS on and port 465 the session
        // gets "mail.smtps.port"="465".
        if (isTLSEnabled) {
           protocol = "smtps";
           mailProps.put( "mail."+protocol+".socketFactory.class", "com.zallador.pg.pgmen.events.smtp.EmailSSLSocketFactory");
           mailProps.setProperty("mail."+protocol+".socketFactory.fallback", "false");

           if (LOG_RES.logger().isDebugEnabled()) {
        	   LOG_RES.logger().debug("0205.0390", new Object[] { System.getProperty("javax.net.ssl.keyStore"), System.getProperty("javax.net.ssl.trustStore"), "mail."+protocol+".socketFactory.class", mailProps.getProperty("mail."+protocol+".socketFactory.class"), PropertyUtils.NL });              	   
           }
           if (LOG_RES.logger().isTraceEnabled()) {
        	   mailProps.setProperty("javax.net.debug", "all");
           }
        }
        else {
        	protocol = "smtp";
        }
        
		// A missing host aborts initialisation before any session or transport exists.
		if ((getSmtpHost() == null) || (getSmtpHost().length() == 0)) {
			LOG_RES.logger().error("0205.0358", new Object[0]);
			throw new PgMenException(BUNDLE_NAME, "0205.0358", new Object[0], CLASS_LOADER);			
		}

		// With quitwait true, closing the transport waits for the server's reply to QUIT.
		mailProps.setProperty("mail."+protocol+".quitwait","true");
        mailProps.put("mail."+protocol+".connectiontimeout", "" + getTimeout());
        mailProps.put("mail."+protocol+".timeout", "" + getTimeout());

		Authenticator auth = null;
		// getPassword may trigger the password manager lookup here; unless both values are
		// non-empty, no Authenticator is used and mail.<protocol>.auth becomes "false".
		if ( neitherNullNorEmpty(getUserName()) && neitherNullNorEmpty(getPassword()) ) {
			auth = new EmailAuthenticator();
			_useAuth = true;
		}

        mailProps.put("mail."+protocol+".port", "" + getSmtpPort());
        mailProps.put("mail."+protocol+".host", getSmtpHost());
		mailProps.put( PROTOCOL, protocol );
        mailProps.put("mail."+protocol+".auth", (auth != null)+"");

		// Session.getInstance creates a new session rather than sharing the default one, so each
		// sender keeps its own properties.
		session = Session.getInstance(mailProps,auth);
		// This is a JVM-wide system property, so the sender initialised last decides the default
		// MIME charset for every JavaMail user in the process.
		System.setProperty("mail.mime.charset", getCharSet());
   
        Properties sessionProps = session.getProperties();

		LOG_RES.logger().debug("0205.0357", new Object[] { sessionProps });

        // The transport is not connected here; sendIt connects it on first use, and the listeners
        // registered below log its connection and delivery events.
        transport = session.getTransport(protocol);

        transport.addTransportListener(this);
        transport.addConnectionListener(this);
        
        this.emailResourceHandler = (EmailResourceHandler)ConfigUtil.getInstance().getBean("EmailResourceHandler");
	}

	/**
	 * @see com.zallador.pg.pgmen.events.EventSender#onSend(java.io.Serializable)
	 */
	@Override
	protected void onSend(Serializable eventContent) throws PgMenException {
		try {
			// A null payload and a payload of the wrong type are rejected with distinct message
			// keys before any MIME work begins.
			if (eventContent == null) {
				LOG_RES.logger().error("0205.0353", new Object[0]);
				throw new PgMenException(BUNDLE_NAME, "0205.0353", new Object[0], CLASS_LOADER);
			}
			
			if (!(eventContent instanceof EmailMessage)) {
				LOG_RES.logger().error("0205.0350", new Object[] { eventContent.getClass().getName() });
				throw new PgMenException(BUNDLE_NAME, "0205.0350", new Object[] { eventContent.getClass().getName() }, CLASS_LOADER);
			}
			
			MimeMessage msg = new MimeMessage( session );
			EmailMessage eMsg = (EmailMessage)eventContent;
			InternetAddress fromAddr = null;
			InternetAddress[] toAddr = null;
			String subject = eMsg.getSubject();
			String body = eMsg.getMessageBody();
			// Sender precedence is the message's own from address, then getFrom(); if both are
			// empty, fromAddr stays null and JavaMail's setFrom(null) leaves the message without a
			// From header.
			int fromSz = (eMsg.getFrom()==null) ? 0 : eMsg.getFrom().length();
			
			if (fromSz > 0) {
				fromAddr = new InternetAddress(eMsg.getFrom(), null, getCharSet());
			}
			else {
				String fromVal = getFrom();
				fromSz = (fromVal==null) ? 0 : fromVal.length();
				if (fromSz > 0) {
					fromAddr = new InternetAddress(fromVal, null, getCharSet());
				}
			}
			
			// Null and empty entries are removed from the list returned by getRecipients, e.g.
			// ["a@x", "", null] yields one address.
			if (eMsg.getRecipients()!= null) {
				List<String> toList = eMsg.getRecipients();
				// remove any null or 0-length addresses.
				Iterator<String> listIt = toList.iterator();
				String to = null;
				while (listIt.hasNext()) {
					to = listIt.next();
					if ((to == null) || (to.length() == 0)) {
						listIt.remove();
					}
				}
				int sz = toList.size();
				toAddr = new InternetAddress[sz];
				for (int idx=0; idx < sz; idx++) {
					toAddr[idx] = new InternetAddress(toList.get(idx), null, getCharSet());
				}
			}	
			
			// Fails both when the message has no recipient list and when every entry was blank.
			int toSz = (toAddr==null) ? 0 : toAddr.length;
			if (toSz == 0) {
				LOG_RES.logger().error("0205.0372", new Object[0]);
				throw new PgMenException(BUNDLE_NAME, "0205.0372", new Object[0], CLASS_LOADER);					
			}
            
            if (LOG_RES.logger().isDebugEnabled()) {
                // Only the password length is logged, never its value; this getPassword call can
                // itself trigger a lookup.
                int passLen = (getPassword()==null) ? 0 : getPassword().length();
    			LOG_RES.logger().debug("0205.0354", new Object[] { getSmtpHost()+"/"+getSmtpPort(), getUserName()+"/"+passLen , Boolean.valueOf(isTLSEnabled) });                
                LOG_RES.logger().debug("0205.0355", new Object[] { fromAddr, eMsg.getRecipients(), subject, body });                
            }
            
            msg.setFrom(fromAddr);

            msg.setRecipients(Message.RecipientType.TO, toAddr);
            
            msg.setSentDate(new Date());
            
            // Set the subject in the message.
            msg.setSubject(subject, getCharSet());

            // Create a multi-part message
            // The first part is for text, subsequent ones are attachments.
            Multipart mpParent = new MimeMultipart();

            // Create the first part of the message, the text.
            MimeBodyPart messageBodyPart = new MimeBodyPart();

            // Fill the message
            messageBodyPart.setText(body, getCharSet());

            // Add part 1 to the message.
            mpParent.addBodyPart(messageBodyPart);

            // getDataSource is called before getResourceName, which matters because a compressed
            // EmailStringResource renames itself while building its data source, so the attachment
            // name carries the added suffix.
            if (null != eMsg.getResources()) {
            	MimeBodyPart attachPart = null;
            	DataSource source = null;
                DataHandler dh = null;
                        
            	for (EmailResource eResource : eMsg.getResources()) {
                    source =  eResource.getDataSource();
                    dh = new DataHandler(source);
                    attachPart = new MimeBodyPart();
                    attachPart.setDataHandler(dh);
                    attachPart.setFileName(eResource.getResourceName());
                    mpParent.addBodyPart(attachPart);
            	}
            }

            msg.setContent(mpParent);
            
            sendIt(msg);
        }
        catch (PgMenException pgE) {
            // Rethrown as is so the generic handler below does not wrap it a second time.
            throw pgE;
        }
        catch (Throwable t) {
            // Walks the MessagingException next-exception chain, logging each link and keeping the
            // last one as cause; e.g. a SendFailedException whose next is a socket timeout logs
            // both and wraps the timeout. A non-Exception Throwable is wrapped directly.
            Throwable origT = t;
            if (t instanceof Exception) {
                Exception e = ( Exception )t;
                do {
                    LOG_RES.logger().error("0205.0351", new Object[] { e.getClass().getName() + "/" + e.getMessage() });
                    Exception nextE = null;
                    if (e instanceof MessagingException) {
                        nextE = ( ( MessagingException )e ).getNextException();
                    }
                    // the last exception in the chain is treated as the root cause
                    if (null==nextE) {
                        origT = e;
                    }
                    e = nextE;
                }
                while (null!=e);
            }
            LOG_RES.logger().error("0205.0351", new Object[] { origT.getMessage() }, origT);
            throw new PgMenException(BUNDLE_NAME, "0205.0351", new Object[] { origT.getMessage() }, origT, CLASS_LOADER);
        }
	}
	
	/**
	 * Do the actual sending. Allow for extension to provide a mock version.
	 * @param msg
	 */
	protected void sendIt( MimeMessage msg) throws MessagingException {
		// Only the connected check and connect are guarded by the session lock, so concurrent
		// sends do not both connect; sendMessage runs outside the lock.
		synchronized(session) {
			if (!transport.isConnected()) {
				if (_useAuth) {
					// With auth, the host and credentials are passed explicitly; the port still
					// comes from the mail.<protocol>.port session property.
					transport.connect(getSmtpHost(), getUserName(), getPassword());
				}
				else {
					transport.connect();
				}
			}
		}

        transport.sendMessage(msg, msg.getAllRecipients());
	}
	
    protected static boolean nullOrEmpty(String inStr) {
    	return( (inStr == null) || (inStr.length() == 0) );
    }

	protected static boolean neitherNullNorEmpty(String inStr) {
    	return( (inStr != null) && (inStr.length() > 0) );
    }

    protected String lookupPassword( String inHandle ) throws Exception {
    	// Returns null when no password manager is available, and refreshPassword then leaves the
    	// password unchanged.
    	return (getPassMan()==null) ? null : getPassMan().retrievePassword(inHandle);
    }
    
    protected IPasswordManager getPassMan() {
    	// The bean is cached after the first non-null lookup; a null result is looked up again on
    	// the next call, and a bean of another type fails the cast.
    	if (passMan==null) {
        	ConfigUtil beanHelper = ConfigUtil.getInstance();
        	Object bean = beanHelper.getBean("passman");
        	if (LOG_RES.logger().isDebugEnabled()) {
        		LOG_RES.logger().debug("0205.0364", bean);
        	}
        	passMan = (IPasswordManager) bean;
    	}

    	return passMan;
    }
}
