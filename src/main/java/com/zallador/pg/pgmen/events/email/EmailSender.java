package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.common.ISMTPManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

/**
 * Event sender for the SMTP destination. The SMTP host, port, charset and sender are read from
 * emailDestinationConfig on every call and are not held in fields.
 */
public class EmailSender extends EventSender{
	public static final String BEAN_NAME = "EmailSender";
    
	private Session session;
	static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(EmailSender.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	
	/**
	 * Creates a sender for the SMTP destination.
	 */
	public EmailSender(){
		super();
		this.setDestinationConfigType(DestinationConfigType.SMTP);
	}
	
	/**
	 * @return true
	 */
	@Override
	public boolean isActive() {
		return true;
	}
	
	/**
     * @return the value of smtpServer property of emailDestinationConfig
     */
    public String getSmtpHost() {
    	String ret = (String)Utils.getConfigurationPropertyValue("emailDestinationConfig","smtpServer");
    	return ret ;
	}     
    
    /**
     * @return the value of port property of emailDestinationConfig
     */
    public String getSmtpPort() {
    	String ret =  (String)Utils.getConfigurationPropertyValue("emailDestinationConfig","port");
    	return ret;
    }
    
    /**
     * @return the defaultEmailCharset property value of emailDestinationConfig
     */
    public String getCharSet() {
    	String ret =  (String)Utils.getConfigurationPropertyValue("emailDestinationConfig","defaultEmailCharset");
    	return ret;
	}
    /**
     * @return the default from property value, or APIGateway@&lt;local host name&gt; if it is not set
     */
    public String getFrom() {
    	String fromAddr = (String)Utils.getConfigurationPropertyValue("emailDestinationConfig","fromEmail");
    	if (StringUtils.isEmpty(fromAddr)) {
    		try {
    			fromAddr = "APIGateway@" + InetAddress.getLocalHost().getHostName();
    		} catch(Throwable t) {
                LOG_RES.newMessage("");
    			fromAddr = "";
    		}
    	}
    	return fromAddr;
    }

	/**
	 * implemented as an empty method
	 * @throws Exception
	 */
	@Override
	protected void onDestroy() throws Exception {
	}

	/**
	 * implemented as an empty method
	 * @throws Exception
	 */
	@Override
	protected void onInit() throws Exception {
	}

	/**
	 * Lazy initialization - checks whether the smtpHost is provided or not
	 * @throws Exception
	 */
	@Override
	protected void onLazyInit() throws Exception {

		//do initialization to check whether the smtpHost is provided or not
		String smtpHost=getSmtpHost();
		// A missing or empty smtpServer is reported as a configuration error with 0205.0358.
		if(smtpHost==null || smtpHost.length()==0) {
			LOG_RES.logger().error("0205.0358", new Object[0]);
			throw new PgMenException(getBundleName(), "0205.0358", new Object[0], CLASS_LOADER);
		}
	}

	/**
	 * implemented as an empty method
	 * @param eventContent not used
	 * @param eventType not used
	 * @throws PgMenException
	 */
	@Override
	public void send(Serializable eventContent, String eventType)
			throws PgMenException {		
	}    
	
	/**
	 * content must be a com.zallador.pg.pgmen.events.email.EmailMessage object
	 * @param eventContent must be a com.zallador.pg.pgmen.events.email.EmailMessage object
	 * @throws PgMenException
	 */
	@Override
	protected void onSend(Serializable eventContent) throws PgMenException {
		// Checks run in order: null content (0205.0353), then wrong type (0205.0350), then no
		// usable recipient (0205.0372).
		try {
			if(null == eventContent) {
				LOG_RES.logger().error("0205.0353", new Object[0]);
				throw new PgMenException(getBundleName(), "0205.0353", new Object[0], CLASS_LOADER);
			}
			if(!(eventContent instanceof EmailMessage)) {
				Class<?> eventClass = eventContent.getClass();
				String name = eventClass.getName();
				LOG_RES.logger().error("0205.0350", new Object[]{name});
				throw new PgMenException(getBundleName(), "0205.0350", new Object[]{name}, CLASS_LOADER);
			}
			MimeMessage msg = new MimeMessage(this.session);
			EmailMessage eMsg = (EmailMessage)eventContent;
			InternetAddress fromAddr = null, toAddr[] = null;
			
			String subject = eMsg.getSubject(), body = eMsg.getMessageBody();
			int fromSz = (null == eMsg.getFrom())? 0 : eMsg.getFrom().length();
			String charSet = getCharSet();
			
			// The message's own sender wins. The value from getFrom is used only when the message
			// has none, and when both are empty, fromAddr stays null.
			if(fromSz > 0) {
				fromAddr = new InternetAddress(eMsg.getFrom(), null, charSet);
			} else {
				String fromVal = getFrom();
				fromSz = (null == fromVal)? 0 : fromVal.length();
				if(fromSz > 0) {
					fromAddr = new InternetAddress(fromVal, null, charSet);
				}
			}
			if(null != eMsg.getRecipients()) {
				List<String> toList = eMsg.getRecipients();
				Iterator<String> listIt = toList.iterator();
				String to = null;
				// Null and empty entries are removed through the iterator before the array is
				// sized, so toAddr has no null slots. This edits the list returned by
				// getRecipients, so that list must support remove. If it does not, the failure
				// surfaces as 0205.0351.
				while(listIt.hasNext()) {
					to = listIt.next();
					if((null == to) || (to.length() == 0)) {
						listIt.remove(); //drop null or empty recipients
					}
				}
				int sz = toList.size();
				toAddr = new InternetAddress[sz];
				for(int idx = 0; idx < sz; idx++) {
					toAddr[idx] = new InternetAddress(toList.get(idx), null, charSet);
				}
			}
			int toSz = (null == toAddr)? 0 : toAddr.length;
			
			// A null recipient list and a list holding only null or empty entries both end here
			// with 0205.0372.
			if(0 == toSz) { //no valid destination email adress was found...
				LOG_RES.logger().error("0205.0372", new Object[0]);
				throw new PgMenException(getBundleName(), "0205.0372", new Object[0], CLASS_LOADER);
			}
			// At debug level the full subject and body of the message are written to the log.
			if(LOG_RES.logger().isDebugEnabled()) {
				int passLen = 0;
				LOG_RES.logger().debug("0205.0354", new Object[]{getSmtpHost() + "/" + getSmtpPort() + "/" + passLen});
				LOG_RES.logger().debug("0205.0355", new Object[]{fromAddr, eMsg.getRecipients(), subject, body});
			}
			msg.setFrom(fromAddr);
			msg.setRecipients(Message.RecipientType.TO, toAddr);
			msg.setSentDate(new Date());
			msg.setSubject(subject, charSet);	
			
			
			MimeBodyPart messageBodyPart;
			Multipart mpParent = new MimeMultipart();
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(body, charSet);
			mpParent.addBodyPart(messageBodyPart);
			
			List<EmailResource> resources = eMsg.getResources();
			MimeBodyPart attachPart = null;
			if (null != resources) {
				for (EmailResource eResource : resources) {
					DataSource source = eResource.getDataSource();
					DataHandler dh = new DataHandler(source);
					attachPart = new MimeBodyPart();
					attachPart.setDataHandler(dh);
					attachPart.setFileName(eResource.getResourceName());
					mpParent.addBodyPart(attachPart);
				}
			}
			msg.setContent(mpParent);
			
			sendIt(eMsg);
		} 
		catch (PgMenException pgE) {
			throw pgE;
		}
		catch (Throwable t) {
			Throwable origT = t;
			// Only Exceptions walk the getNextException chain; other Throwables, such as Errors,
			// are reported directly. For example, a MessagingException whose next exception is a
			// connection error logs both and reports the connection error as the cause.
			if(t instanceof Exception) {
				// log the whole chain of nested messaging exceptions, keeping the innermost one
				Exception e = (Exception)t, nextE = null;
				do {
					LOG_RES.logger().error("0205.0351", new Object[]{e.getClass().getName() + "/" + e.getMessage()});
					nextE = null;
					if(e instanceof MessagingException) {
						nextE = ((MessagingException)e).getNextException();	
					}
					if(null == nextE) {
						origT = e;
					}
					e = nextE;
				} while (null != e);
			} 
			LOG_RES.logger().error("0205.0351", new Object[]{origT.getMessage()}, origT);
			throw new PgMenException(getBundleName(), "0205.0351", new Object[]{origT.getMessage()}, origT, CLASS_LOADER);
		}
    }
	/**
	 * Failures here count one error against the EMAIL_DESTINATION metrics before being rethrown as
	 * 0205.0351.
	 */
	protected void sendIt(EmailMessage msg) throws MessagingException {
		// Delegate to SMTPManager
		ISMTPManager mgr = (ISMTPManager) BeanConfigUtil.getInstance().getBean(
				"isSMTPManager");
		try {
			mgr.sendMail(msg.getSubject(), msg.getMessageBody(), msg.getRecipients(), msg.getResources());
		} catch (Exception exception) {
			ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.EMAIL_DESTINATION);
			LOG_RES.logger().error("0205.0351", new Object[]{exception.getMessage()}, exception); 
			throw new PgMenException(getBundleName(), "0205.0351", new Object[]{exception.getMessage()}, exception, CLASS_LOADER);
		}
	}
    /**
     * utility method
     * @param inStr -  string to verify for null or empty
     * @return true if inStr is null or empty(size==0), else false
     */
    protected static boolean nullOrEmpty(String inStr) {
    	return ((inStr == null) || (inStr.length() == 0));
    }
    /**
     * utility method
     * @param inStr -  string to verify for not null or empty
     * @return true if inStr is neither null nor empty(size&gt;0), else false
     */    
    protected static boolean neitherNullNorEmpty(String inStr) {
    	return ((inStr != null) && (inStr.length() > 0));
    }    
}
