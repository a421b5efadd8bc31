package com.zallador.pg.integration.deployment.model.apiKeys;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class provides the input payload to convert to the UDDI4J representation
 * <code>Consumer</code> which we use to store our registered consumers in.
 */
public class ApiKeysDeployInput extends ConsumerApplicationUpdateInput
{


    /* *************************************** */
    /* *** Instance Variables **************** */
    /* *************************************** */


    // the received API Key
    protected String apiKey;

    // date that token is valid until
    protected XMLGregorianCalendar expirationDate;

    // string with name of service
    protected String serviceName;

    //String representing name of client
    protected String clientName;


    /* *************************************** */
    /* *** Public Methods ******************** */
    /* *************************************** */


    public String getApiKey()         { return apiKey; }
    public XMLGregorianCalendar getExpirationDate() { return expirationDate; }
    /**
     * Setters store the value as given with no check, so any field here may be null.
     */
    public void setApiKey(String inKey)   { apiKey = inKey;  }
    public void setExpirationDate(XMLGregorianCalendar inExpiration) { expirationDate = inExpiration; }

    public String getServiceName() { return serviceName; }

    public void setServiceName(String inName) { serviceName = inName; }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Builds a multi-line dump: a header, then one "...label(value)" entry per line, each started
     * with NL. Service name and client name are not included.
     */
    @Override
    public String inspect()
    {
        StringBuilder buff = new StringBuilder("ApiKeysDeployInput:");
        buff.append(NL).append("...apiKey(").append(apiKey).append(")");
        buff.append(NL).append("...partnerId(").append(partnerid).append(")");
        buff.append(NL).append("...version(").append(version).append(")");
        buff.append(NL).append("...createdDate(").append(created).append(")");
        // A null field prints as "null", as StringBuilder.append does for null.
        buff.append(NL).append("...ExpirationDate(").append(expirationDate).append(")");
        buff.append(NL).append("...modifiedDate(").append(modified).append(")");
        buff.append(NL).append("...certificateString(").append(certificateString).append(")");

        // The collections follow the single values; how a null or empty one appears is up to
        // addStringCollection.
        addStringCollection(buff, "...IP addresses:", ipAddresses);
        addStringCollection(buff, "...ID tokens:", identificationTokens);

        return buff.toString();
    }
}
