package com.zallador.pg.mediators;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.WmSecureString;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.synapse.MessageContext;

/**
 * Checks to see if the API Key is allowed to call the Service
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class RequireApiKeyMediator extends NamedAbstractMediator {
    /**
     * default constructor, allowing for easier configuration.
     */
    public RequireApiKeyMediator() {
    }

    /**
     * use this constructor if needed to define individual names
     *
     * @param name The name of the policy instance
     */
    public RequireApiKeyMediator(String name) {
        super(name);
    }

    /**
     * Actual logic of the mediator goes here.
     *
     * @param synCtx The current message
     * @return Pass the Message to the next part of the engine or whichever component has to deal with it. Raise and exception if it does not meet configured requirements.
     */
    public boolean mediate(MessageContext synCtx) {
        String thisVirtualServiceName;
        String apiKeyFromRequest;
        List<String> allApiKeysForService;

        RegisteredConsumerNamesManager rcnm;
        ConsumerManager cappMgr;

        // The query is read first and the header only when the query has no key, so a key in the
        // query wins over one in the header.
        apiKeyFromRequest = PGMediatorUtility.getApiKeyFromRequest(synCtx);

        if (apiKeyFromRequest == null) //no API key in the query
        {
            apiKeyFromRequest = PGMediatorUtility.getApiKeyFromHeader(synCtx);
            if (apiKeyFromRequest == null) {
                // No key in either place fails with 0070.0083, which is kept apart from 0070.0084
                // for a key that is present but not allowed.
                throw getPolicyViolationException(synCtx, this.getClass(), "0070.0083");
            }
        }

        thisVirtualServiceName = ConsumerUtil.getServiceName(synCtx);

        rcnm = RegisteredConsumerNamesManager.getInstance();
        cappMgr = ConsumerManager.getInstance();
        allApiKeysForService = rcnm.getAllApiKeysForService(thisVirtualServiceName);

        // A null list skips the membership check entirely, while an empty list rejects every key.
        if (allApiKeysForService != null && !allApiKeysForService.contains(apiKeyFromRequest)) throw getPolicyViolationException(synCtx, this.getClass(), "0070.0084");

        //get the Consumer based on the API key
        Consumer apiKeyCon = cappMgr.getApiKeyConsumer(new WmSecureString(apiKeyFromRequest));

        // A key that passes the service list but maps to no consumer fails with the same code as
        // an unlisted key.
        if (apiKeyCon == null) {
            throw getPolicyViolationException(synCtx, this.getClass(), "0070.0084");
        }

        //check s/he's not expired
        if (!checkExpiration(apiKeyCon)) //throw it, our Consumer has expired
            throw getPolicyViolationException(synCtx, this.getClass(), "0070.0085");

        //if we've got to here, all is ok.
        //clear the API key from the header
        PGMediatorUtility.removeApiKeyFromHeader(synCtx);

        return true;
    }

    /**
     * Checks the date of the Consumer, and if it's expired, then return false
     *
     * @param apiKeyCon The Consumer being checked
     * @return If the Consumer is not expired
     */
    private boolean checkExpiration(Consumer apiKeyCon) {
        Date expiryDate, currentDate;
        boolean result = true;

        // A consumer with no expiration date never expires.
        if (apiKeyCon.getExpirationDate() != null) {
            expiryDate = toDate(apiKeyCon.getExpirationDate());
            currentDate = new Date();

            // The check is strictly after now, so an expiry equal to the current millisecond
            // counts as expired.
            result = expiryDate.after(currentDate);
        }

        return result;
    }


    /**
     * @param inCalendar XMLGregorianCalendar to be converted
     * @return Date
     */
    private static Date toDate(XMLGregorianCalendar inCalendar) {
        Date returnDate = null; //set default result

        // A null calendar gives a null date; checkExpiration only calls this with a non-null
        // value.
        if (inCalendar != null) {
            Calendar tempCal = XMLUtils.toCalendar(inCalendar);
            returnDate = toDate(tempCal);
        }
        return returnDate;
    }

    /**
     * @param inCalendar Calendar to be converted
     * @return Date
     */
    private static Date toDate(Calendar inCalendar) {
        Date returnDate = null; //set default result
        if (inCalendar != null) {
            returnDate = new Date(inCalendar.getTimeInMillis());
        }
        return returnDate;
    }
}
