package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.CertToStringAdapter;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.WmSecureString;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <PRE>
 *      This class contains all the relevant information related to a 
 * consumer. Objects of this class will be 
 * created by unmarshalling the consumer XML configured by the admin
 *              
 * </PRE>
 */

@XmlRootElement
@XmlType(name = "ConsumerType", propOrder = { "description", "clientID",
		"clientName", "ipRanges", "tokens", "consumerCert", "partnerID" })
@XmlAccessorType(XmlAccessType.NONE)
public class Consumer {

	// The created and modified timestamps are JAXB attributes, so they are written to and read
	// from the consumer XML along with the rest of the record.
	@XmlAttribute XMLGregorianCalendar created; // Time of creation
	@XmlAttribute XMLGregorianCalendar modified; // Time of modification
    // When this is set on a consumer with no type, ConsumerManager.addConsumer removes the
    // existing entry and its certificate instead of adding the consumer.
    @XmlAttribute boolean isDeleted;
    
    @XmlAttribute String name;
    // For API keys, addConsumer copies this key into the name. It is also the entry the password
    // manager reads and writes.
    @XmlAttribute String key;
    
	@XmlElement	String description;
    @XmlElement(name = "partner-id") String partnerID;

	@XmlElementWrapper(name = "tokens") 
	@XmlElement(name = "token") List<String> tokens;

	@XmlJavaTypeAdapter(CertToStringAdapter.class)
	@XmlElement(name = "wss-cert") X509Certificate consumerCert;

	@XmlElementWrapper(name = "ip-address")
	   @XmlElement(name = "range")
	   Collection<IPRange> ipRanges;

	// This field has no JAXB annotation, and the accessor type is NONE. The API key is therefore
	// never written to or read from the XML; it only enters through setApiKey.
	private WmSecureString apikey;
	
	@XmlAttribute String type; // null == consumer; "apiKey" = API key; otherwise OAuth2 token
	@XmlAttribute XMLGregorianCalendar expirationDate;
	
	@XmlElement String clientID;
	@XmlElement String clientName;
    @XmlAttribute boolean isAccessTokenPresent;
    @XmlAttribute Integer tokenRefreshInterval;

	// This field is not annotated either, so the access token stays in memory and is not
	// marshalled.
	String oauth2AccessToken;

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(Consumer.class, PGLoggingResources.LoggingFacility.CORE);
            
	/**
	 * This is the default constructor.
	 * 
	 */
	public Consumer() {
	}

	/**
	 * Creates a new consumer object with the given input values.
	 * @param name		The name of the consumer
	 * @param description The description of the consumer
	 * 
	 */
	public Consumer(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * This method allows to set the list of tokens of this consumer.
	 * 
	 * @param tokens
	 *			The list of tokens as an input.
	 */
	public void setTokens(List<String> tokens) {
		this.tokens = tokens;
	}

	/**
	 * This method allows to set the token of this consumer.
	 * 
	 * @param tokens		Accepts an arbitrary list of tokens as an input.
	 */
	public void setTokens(String... tokens) {
		// Arrays.asList returns a fixed-size list backed by the array. Adding to or removing from
		// it throws UnsupportedOperationException.
		this.tokens = Arrays.asList(tokens);
	}

	/**
	 * This method allows to get the list of tokens of this consumer.
	 * 
	 * @return
	 *			The list of tokens
	 * 		
	 *			Note: This method will return an empty list if the value
	 *			of the member contains a null value.
	 */
	public List<String> getTokens() {
		// A null list is replaced by an empty one, so callers never see null.
		if (this.tokens == null) {
			this.tokens = Collections.<String>emptyList();
		}
		// The returned view is read-only, but it still reflects later changes to the list passed
		// to setTokens.
		return Collections.unmodifiableList(this.tokens);
	}

	/**
	 * This method allows to set the base64 certificate of this consumer.
	 * 
	 * @param base64CertString		The Base64-encoded certificate as input.
	 * 
	 */
	public void setBase64Cert(String base64CertString) throws Exception {
		// Whatever CertToStringAdapter.unmarshal throws propagates to the caller. On failure, the
		// previous certificate is kept.
		this.consumerCert = new CertToStringAdapter().unmarshal(base64CertString);
	}

	/**
	 * This method allows to set the certificate of this consumer.
	 * 
	 * @param x509Cert		The certificate as input.
	 */
	public void setCertificate(X509Certificate x509Cert) {
		this.consumerCert = x509Cert;
	}
	
	/**
     * This method allows to get the certificate of this consumer.
     */
    public X509Certificate getConsumerCert() {
        return this.consumerCert;
    }
    
	
	/**
	 * This method allows to add an IP range to this consumer.
	 * 
	 * @param from	The beginning of the range as input.
	 * 
	 * @param to	The ending of the range as input.
	 * 
	 * @throws IllegalArgumentException.
	 *				Exception is thrown in the following cases:
	 *				(a) If the input IP addresses turn out to be
	 *				invalid (b) If the input
	 *				addresses are of different types (i.e., IPv4
	 * 				and IPv6)
	 */
	public void addRange(String from, String to)
		throws IllegalArgumentException {
		
		// Both addresses must pass the same check. The checkAddr family is tested first: if either
		// address passes it, both must pass it and the IPv6 check is ignored.
		boolean isFromOk = InetAddrUtil.checkAddr(from);
		boolean isToOk = InetAddrUtil.checkAddr(to);

		boolean isFromIPV6Ok = InetAddrUtil.checkIPv6Addr(from);
		boolean isToIPV6Ok = InetAddrUtil.checkIPv6Addr(to);

		if (isFromOk || isToOk) {				
			if (isFromOk && isToOk) {
                // Ranges are stored in a HashSet. A repeated range is dropped only if IPRange's
                // equals and hashCode treat the two as equal.
                getIPRanges().add(new IPRange(from, to));					
			} else {
				// The message names the side that failed. If "from" is valid and "to" is not, "to"
				// is reported.
				String err = (!isFromOk)
						? LOG_RES.newMessage("0010.0197", new Object[] { from }).getMessage()
						: LOG_RES.newMessage("0010.0198", new Object[] { to }).getMessage();
				throw new IllegalArgumentException(err);
			}
		} else if (isFromIPV6Ok || isToIPV6Ok) {
			if (isFromIPV6Ok && isToIPV6Ok) {
                getIPRanges().add(new IPRange(from, to));
			} else {
				String err = (!isFromIPV6Ok)
						? LOG_RES.newMessage("0010.0199", new Object[] { from }).getMessage()								
						: LOG_RES.newMessage("0010.0200", new Object[] { to }).getMessage();
				throw new IllegalArgumentException(err);
			}
		} else {
			// This is reached only when neither address passes either check. Both addresses go
			// into the message.
			throw new IllegalArgumentException(
					LOG_RES.newMessage("0010.0201", new Object[] { from, to }).getMessage());				
		}
	}
	
	/**
     * This method returns the range of IP addresses associated with the
     * consumer.
     * 
     * @return A collection of IP address ranges.
     */
    public Collection<IPRange> getIPRanges() {
    	// The set is created lazily, so both unmarshalled and new consumers return a live set.
    	// Adding to the returned collection changes this consumer.
    	if (this.ipRanges == null) {
    		this.ipRanges = new HashSet<IPRange>();
    	}
        return this.ipRanges;
    }
	
	// Setter and getter methods

	/**
	 * This method sets the name of the given consumer.
	 * 
	 * @param name	The name to be set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This method sets the description of the given consumer.
	 * 
	 * @param description	The description of the given consumer
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * This method gets the name of the current consumer object.
	 * 
	 * @return
	 * 		The name of this consumer object
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * This method gets the description of the current consumer object.
	 * 
	 * @return
	 * 		The description of this consumer object
	 */
	public String getDescription() {
		return this.description;
	}
	
    public XMLGregorianCalendar getCreated() {
        return this.created;
    }
    
	public void setCreated(XMLGregorianCalendar created) {
		this.created = created;
    }


	public XMLGregorianCalendar getModified() {
		return modified;
	}

	public void setModified(XMLGregorianCalendar modified) {
		this.modified = modified;
	}

	public boolean isDeleted() {
	    return isDeleted;
	}
	
	public void setDeleted(boolean deleted) {
		isDeleted = deleted;
	}

	public String getKey() {
        return this.key;
    }   

	public void setKey(String key) {
		this.key = key;
	}

    public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}

	public WmSecureString getApiKey() {
		return apikey;
	}

	public void setApiKey(WmSecureString apiKey) {
		apikey = apiKey;
	}

	public XMLGregorianCalendar getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(XMLGregorianCalendar expDate) {
		expirationDate = expDate;
	}

	public String getOAuth2ClientID() {
		return clientID;
	}

	public void setOAuth2ClientID(String client) {
		clientID = client;
	}

	/**
	 * This method returns the token refresh interval associated with this consumer object
	 * @return Token refresh interval
	 */
	public Integer getTokenRefreshInterval() {
		return tokenRefreshInterval;
	}

	/**
	 * This method sets the token refresh interval for the consumer object.
	 * @param tokenRefreshInterval - Token refresh interval.
	 */
	public void setTokenRefreshInterval(Integer tokenRefreshInterval) {
		this.tokenRefreshInterval = tokenRefreshInterval;
	}

	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	public String getOAuth2AccessToken() {
		return oauth2AccessToken;
	}

	public void setOAuth2AccessToken(String accessToken) {
		this.oauth2AccessToken = accessToken;
	}

	public void setOAuth2tokenPresent(boolean flag) {
		isAccessTokenPresent = flag;
	}

	public boolean isOAuth2tokenPresent(){
		return this.isAccessTokenPresent;
	}

	/**
	 * This method gets the partner ID mapped to this consumer
	 * @return The partner ID
	 */
	public String getPartnerID() {
		return partnerID;
	}
	
	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	/**
	 * Two consumers are equal if they have the same name.
	 */
	@Override
	public boolean equals(Object obj) {
		
		boolean isEquals = false;
		
		if (obj instanceof Consumer) {
			// Only the name is compared, and the other consumer's name must be non-null. This
			// matches hashCode, so HashSet deduplication works by name.
			isEquals = (((Consumer) obj).getName().equals(this.getName()));
		}
		
		return isEquals;
	}
	
	/**
	 * This method returns the hash code of the name of a consumer
	 * @return Hashcode.
	 */
	@Override
	public int hashCode() {
		// A consumer with a null name throws NullPointerException here, which means it cannot be
		// put into a HashSet.
		return this.getName().hashCode();
	}
}
