package com.zallador.pg.upgrade;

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
public class RegisteredConsumerNames implements Serializable
{
    /**
     * the modified date as a timestamp
     */
    @XmlAttribute
    protected XMLGregorianCalendar modified;
    /**
     * the name of the service
     */
    @XmlAttribute
    protected String   serviceName;

    @XmlElementWrapper(name = "consumerNames")
    @XmlElement(name = "consumerName")
    protected Collection<String> consumerNames;

    @XmlElementWrapper(name = "apiKeys")
    @XmlElement(name = "apiKey")
    protected Collection<String> apiKeys;

    @XmlElementWrapper(name = "oAuth2Tokens")
    @XmlElement(name = "oAuth2Token")
    protected Collection<OAuth2Token> oAuth2Tokens;

    public RegisteredConsumerNames()
    {
        // A no-argument constructor is needed for XML binding. It leaves serviceName null but
        // still creates empty collections.
        this(null);
    }

    public RegisteredConsumerNames(String inSvcName)
    {
        this.serviceName = inSvcName;
        this.consumerNames = new HashSet<String>();
        this.apiKeys = new HashSet<String>();
        this.oAuth2Tokens = new HashSet<OAuth2Token>();
    }

    /**
     * @return set of all Consumer names registered for this service
     */
    public Collection<String> getConsumerNames()
    {
        ensureNames();
        // This returns the internal collection itself, so changes made through it bypass the
        // synchronized blocks and alter this record directly.
        return consumerNames;
    }

    /**
     * @return set of api Keys
     */
    public Collection<String> getApiKeys()
    {
        ensureKeys();
        return apiKeys;
    }

    /**
     * @return set of all oAuth2 tokens
     */
    public Collection<OAuth2Token> getAllOauth2Tokens()
    {
        ensureOAuth2Tokens();
        return oAuth2Tokens;
    }

    /**
     * @return array of all Consumer names registered for this service
     */
    public String[] getConsumerNamesArray()
    {
        ensureNames();
        // The array is a snapshot: two names give a new String[2], and later additions do not show
        // up in it.
        return consumerNames.toArray(new String[consumerNames.size()]);
    }

    /**
     * @param inNames all Consumer names for this service
     */
    public void setConsumerNames(Collection<String> inNames)
    {
        // Null or empty input leaves an empty set, never null. Otherwise the input is copied, so
        // later changes to the caller's collection are not seen here, and duplicates collapse into
        // one.
        if ( neitherNullNorEmpty(inNames) )
        {
            this.consumerNames = new HashSet<String>();
            synchronized (consumerNames)
            {
                consumerNames.addAll(inNames);
            }
        }
        else
            consumerNames = new HashSet<String>();
    }

    /**
     * Sets the name of all apiKeys
     * @param inKeys - Collection of all apiKeys
     */
    public void setApiKeys(Collection<String> inKeys)
    {
        // Same rule as setConsumerNames: null or empty input gives an empty set, and any other
        // input is copied.
        if ( neitherNullNorEmpty(inKeys) )
        {
            this.apiKeys = new HashSet<String>();
            synchronized (apiKeys)
            {
                apiKeys.addAll(inKeys);
            }
        }
        else
            apiKeys = new HashSet<String>();
    }

    /**
     * @param inNames Consumer names to add to this service
     */
    public void addConsumerNames(Collection<String> inNames)
    {
        ensureNames();
        synchronized (consumerNames)
        {
            // A null argument throws NullPointerException once the field has been ensured.
            consumerNames.addAll(inNames);
        }
    }

    public void addApiKeys(Collection<String> inKeys)
    {
        ensureKeys();
        synchronized (apiKeys)
        {
            apiKeys.addAll(inKeys);
        }
    }

    /**
     * Adds all oAuth2Tokens to the registration
     *
     * @param inTokens - a collection of oAuth2Tokens
     */
    public void addAllOAuth2Tokens(Collection<OAuth2Token> inTokens)
    {
        ensureOAuth2Tokens();
        synchronized (oAuth2Tokens)
        {
            oAuth2Tokens.addAll(inTokens);
        }
    }

    /**
     * Each string becomes the UDDI key of a new token, and every token gets the same access-token
     * flag.
     */
    public void addAllOAuth2Tokens(Collection<String> inTokens, boolean isAccessTokenPresent)
    {
        ensureOAuth2Tokens();
        synchronized (oAuth2Tokens)
        {
            for(String aToken: inTokens){
                OAuth2Token token =  new OAuth2Token(isAccessTokenPresent);
                token.setUddiKey(aToken);
                oAuth2Tokens.add(token);
            }
        }
    }

    /**
     * @param inName - Consumer name to add to this service
     */
    public void addConsumerName(String inName)
    {
        ensureNames();
        synchronized (consumerNames)
        {
            consumerNames.add(inName);
        }
    }

    /**
     * @param key - api key to add
     */
    public void addApiKey(String key)
    {
        ensureKeys();
        synchronized (apiKeys)
        {
            apiKeys.add(key);
        }
    }

    /**
     * @param oAuth2Token - oAuth2 token to add
     */
    public void addOAuth2Token(OAuth2Token oAuth2Token)
    {
        ensureOAuth2Tokens();
        synchronized (oAuth2Tokens)
        {
            oAuth2Tokens.add(oAuth2Token);
        }
    }

    /**
     * @param inNames Consumer names to remove from this service
     */
    public void removeConsumerNames(Collection<String> inNames)
    {
        ensureNames();
        synchronized (consumerNames)
        {
            consumerNames.removeAll(inNames);
        }
    }

    /**
     * @param inName - Consumer name to remove from this service
     */
    public void removeConsumerName(String inName)
    {
        ensureNames();
        synchronized (consumerNames)
        {
            consumerNames.remove(inName);
        }
    }

    /**
     * @return the java date when we last updated this record
     */
    public Date getModifiedDate()
    {
        // Returns null while modified is unset, and the same is true of getModifiedCalendar.
        return toDate(modified);
    }

    /**
     * @return the java calendar that represents the time we last updated this record
     */
    public Calendar getModifiedCalendar()
    {
        return toCalendar(modified);
    }

    /**
     * @return the timestamp when this record was last modified
     */
    public XMLGregorianCalendar getModified()
    {
        return modified;
    }

    /**
     * @param value set the date they last changed this collection
     */
    public void setModified(XMLGregorianCalendar value)
    {
        modified = value;
    }

    /**
     * @return the name of the service
     */
    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * @param value the name of the service
     */
    public void setServiceName(String value)
    {
        serviceName = value;
    }

    /**
     * This recreates the set when the field is null, so the getters and add methods never work on
     * null.
     */
    private void ensureNames()
    {
        if (consumerNames == null)
            consumerNames = new HashSet<String>();
    }

    private void ensureKeys()
    {
        if (apiKeys == null)
            apiKeys = new HashSet<String>();
    }

    private void ensureOAuth2Tokens(){
        // Unlike the constructor, this recreates the field as a list, so tokens added after this
        // path keep duplicates.
        if(oAuth2Tokens == null)
            oAuth2Tokens = new ArrayList<OAuth2Token>();
    }

    /**
     * A collection is accepted only if it is non-null and holds at least one element.
     */
    private static boolean neitherNullNorEmpty(Collection<?> inCollection)
    {
        return inCollection != null && inCollection.size() > 0;
    }

    private static Calendar toCalendar(XMLGregorianCalendar inCalendar)
    {
        Calendar returnCalendar = null;

        if (inCalendar != null)
            returnCalendar = inCalendar.toGregorianCalendar();

        return returnCalendar;
    }

    private static java.util.Date toDate(XMLGregorianCalendar inCalendar)
    {
        java.util.Date returnDate = null;
        Calendar tempCalendar = toCalendar(inCalendar);

        if (tempCalendar != null)
            returnDate = new java.util.Date(tempCalendar.getTimeInMillis());

        return returnDate;
    }
}
