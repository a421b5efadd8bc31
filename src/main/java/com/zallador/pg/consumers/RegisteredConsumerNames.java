/*
 * Holds, for one service name, the consumer names, API keys and OAuth2 tokens registered to it,
 * plus a modification timestamp, and binds them to XML through JAXB. Because access type is NONE,
 * only the annotated fields are read or written. A collection can be null after unmarshalling an
 * element that lacks its wrapper, so getters and most mutators first call an ensure helper that
 * lazily creates an empty collection. Mutators lock on the collection object itself, and the
 * setters replace that object with a fresh set.
 */
package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.OAuth2Token;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlRootElement(name = "registeredNames")
@XmlType(name = "RegisteredConsumerNamesType")
@XmlAccessorType(XmlAccessType.NONE)
public class RegisteredConsumerNames implements Serializable {
    /**
     * Written as an attribute; the date and calendar getters convert it and return null while it
     * is unset.
     */
    @XmlAttribute
    protected XMLGregorianCalendar modified;
    @XmlAttribute
    protected String serviceName;
    /**
     * The wrapper produces nested XML such as consumerNames holding one consumerName element per
     * entry.
     */
    @XmlElementWrapper(name = "consumerNames")
    @XmlElement(name = "consumerName")    
    protected Collection<String> consumerNames;
    @XmlElementWrapper(name = "apiKeys")
    @XmlElement(name = "apiKey")    
    protected Collection<String> apiKeys;
    @XmlElementWrapper(name = "oAuth2Tokens")
    @XmlElement(name = "oAuth2Token")    
    protected Collection<OAuth2Token> oAuth2Tokens;
    
    /**
     * Constructor - creates an empty instance
     */
    public RegisteredConsumerNames() {
		// Delegates with a null service name, so an instance JAXB builds through this constructor
		// still starts with three empty collections before any elements are bound.
		this(null);
	}
        
    public RegisteredConsumerNames(String inSvcName) {
        this.serviceName = inSvcName;
        consumerNames = new HashSet<String>();
    	apiKeys = new HashSet<String>();
    	oAuth2Tokens = new HashSet<OAuth2Token>();
	}
    
    public Collection<String> getConsumerNames() {
		ensureNames();
		return this.consumerNames;
	}
    
    public Collection<String> getApiKeys() {
		ensureKeys();
		return this.apiKeys;
	}
    
    /**
     * Gets the OAuth2 tokens as a collection as it's possible to have several of these registered 
     * at any one time
     * @return the collection of OAuth2 tokens
     */
    public Collection<OAuth2Token> getAllOauth2Tokens() {
    	// When the field is null, the helper creates an ArrayList rather than the HashSet the
    	// constructor uses, so duplicate tokens added afterwards are kept.
    	ensureOAuth2Tokens(); 
    	return this.oAuth2Tokens;
    }
    
    /**
     * Returns a snapshot array; for an empty set the result is a zero-length array, never null.
     */
    public String[] getConsumerNamesArray() {
    	ensureNames();    	// Ensure never null
		return consumerNames.toArray(new String[consumerNames.size()]);
	}
        
    /**
     * A null or empty argument yields an empty set rather than null; otherwise the entries are
     * copied into a new HashSet, so later changes to inNames do not reach this object and
     * duplicates collapse to one.
     */
    public void setConsumerNames(Collection<String> inNames) {
    	if (neitherNullNorEmpty(inNames)) {
    		this.consumerNames = new HashSet<String>();
    		synchronized (this.consumerNames) {
        		this.consumerNames.addAll(inNames);
    		}
    	}
    	// Add an empty collection - this ensures that it can't be null
    	else this.consumerNames =  new HashSet<String>();
	}

    public void setApiKeys(Collection<String> inKeys) {
    	if (neitherNullNorEmpty(inKeys)) {
    		this.apiKeys = new HashSet<String>();
    		synchronized (this.apiKeys) {
        		this.apiKeys.addAll(inKeys);
    		}
    	}
    	// Add an empty collection - this ensures that it can't be null
    	else this.apiKeys =  new HashSet<String>();
	}

    public void addConsumerNames(Collection<String> inNames) {
		ensureNames();
		synchronized (this.consumerNames) {
			this.consumerNames.addAll(inNames);
		}
        
	}
	
    public void addApiKeys(Collection<String> inKeys) {
		ensureNames();
		synchronized (this.apiKeys) {
			this.apiKeys.addAll(inKeys);
		}
   	}

    public void addAllOAuth2Tokens(Collection<OAuth2Token> inTokens) {
		ensureOAuth2Tokens();
		synchronized (this.oAuth2Tokens) {
			this.oAuth2Tokens.addAll(inTokens);
   		}
	}
    
	/**
	 * Wraps each string in a new OAuth2Token carrying the given flag and that string as its key;
	 * for example, two strings with true add two tokens, both flagged true.
	 */
	public void addAllOAuth2Tokens(Collection<String> inTokens, boolean isAccessTokenPresent) {
		ensureOAuth2Tokens();
		synchronized (this.oAuth2Tokens) {
			for (String aToken : inTokens) {
				OAuth2Token token = new OAuth2Token(isAccessTokenPresent);
				token.setUddiKey(aToken);
				this.oAuth2Tokens.add(token);
			}
		}
	}
	
    public void addConsumerName(String inName) {
		ensureNames();
		synchronized (this.consumerNames) {
			this.consumerNames.add(inName);
		}
	}
	
    public void addApiKey(String key) {
		ensureKeys();
		synchronized (this.apiKeys) {
			this.apiKeys.add(key);
		}
	}

   public void addOAuth2Token(OAuth2Token oAuth2Token) {
		ensureOAuth2Tokens();
		synchronized (this.oAuth2Tokens) {
			this.oAuth2Tokens.add(oAuth2Token);
		}
	}
	
    /**
     * Only entries equal to members of inNames are removed; names not present are ignored.
     */
    public void removeConsumerNames(Collection<String> inNames) {
		ensureNames();
		synchronized (this.consumerNames) {
        	this.consumerNames.removeAll(inNames);
    	}
	}	
	
    public void removeConsumerName(String inName) {
		ensureNames();
		synchronized (this.consumerNames) {
			this.consumerNames.remove(inName);
		}
	}

  /**
   * Returns a new Date built from the stored calendar's milliseconds, or null when no modification
   * time is set.
   */
  public Date getModifiedDate( ) { return toDate(this.modified); }

    public Calendar getModifiedCalendar( ) {
        return toCalendar(this.modified);
    }

    public XMLGregorianCalendar getModified() {
        return modified;
    }

    public void setModified(XMLGregorianCalendar value) {
        this.modified = value;
    }
               
    public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String value) {
        this.serviceName = value;
    }

	private void ensureNames() {
		if (this.consumerNames == null)this.consumerNames = new HashSet<String>();
	}
    
	private void ensureKeys() {
		if (this.apiKeys == null) this.apiKeys = new HashSet<String>();
	}

	private void ensureOAuth2Tokens() {
		if (this.oAuth2Tokens == null) this.oAuth2Tokens = new ArrayList<OAuth2Token>();
	}
    
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
	
	/**
	 * Conversion goes through toGregorianCalendar, so the result keeps the time zone recorded in
	 * the XML value.
	 */
	private static Calendar toCalendar(XMLGregorianCalendar inCalendar) {
		Calendar returnCalendar = null;
		if (inCalendar != null) returnCalendar = inCalendar.toGregorianCalendar();
		return  returnCalendar;
	}
	
	   /**
    * Converts the calendar to a date.
    * 
    * @param inCalendar
    *            the in calendar
    * 
    * @return the date, or null if the calendar is null
    */
    private static Date toDate(XMLGregorianCalendar inCalendar) {
    	// A null calendar passes through as null, so callers must check the result before using
    	// it.
    	Date returnDate = null;
    	Calendar tempCalendar = toCalendar(inCalendar);
    	if (tempCalendar != null) returnDate = new Date(tempCalendar.getTimeInMillis( ));
   		
    	return returnDate;
    }
	
}
