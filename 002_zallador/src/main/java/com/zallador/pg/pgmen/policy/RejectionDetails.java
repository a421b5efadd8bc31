/*
 * Holds why a policy rejected a request: service, policy, collection key, failure code and alert
 * message. PolicyEnforcer builds it only on a rejection, and the gateway reads it to log the
 * refusal. Its fields are set once in the constructor and only read afterwards through getters.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;

public class RejectionDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(RejectionDetails.class, ILoggerProvider.LoggingFacility.MEN);
    //-------------------------------

    protected static final transient ClassLoader CLASS_LOADER = LOG_RES.loader();
    // ---------------------------------------------------------------

    protected String serviceName = null;
    protected String policyName = null;
    /**
     * Never empty when the service name is non-empty, because the constructor falls back to the
     * service name.
     */
    protected String collectionKey = null;
    protected String failureCode = null;
    /**
     * Stored as given, possibly null or empty; unlike the service name, policy name and failure
     * code, it is not checked.
     */
    protected String alertMessage = null;

    /**
     * This constructor is used to create a RejectionDetails instance.
     * <PRE>
     * <B>inSvcName</B>        - the name of the service
     * <B>inPolicyName</B>        - the name of the policy that rejected the request
     * <B>inCollectionKey</B>        - the collection key; the service name is used when empty
     * <B>inFailureCode</B>        - the rejection code of the policy
     * <B>inAlertMessage</B>        - the alert message of the policy
     * </PRE>
     */
    public RejectionDetails(String inSvcName, String inPolicyName, String inCollectionKey, String inFailureCode, String inAlertMessage) throws RuntimeException
    {
        // Each of the three checks logs "0200.0053" and requests an exception from the exception
        // provider, passing the field's label as the message argument.
        if (CollectionUtils.eitherNullOrEmpty(inSvcName))
        {
            LOG_RES.logger().error("0200.0053");
            IExceptionProvider.inst().getException(null, this.getBundleName(), "0200.0053", new Object[]
                    {
                        "service name"
                    }, CLASS_LOADER);
        }

        if (CollectionUtils.eitherNullOrEmpty(inPolicyName))
        {
            LOG_RES.logger().error("0200.0053");
            IExceptionProvider.inst().getException(null, this.getBundleName(), "0200.0053", new Object[]
                    {
                        "policy name"
                    }, CLASS_LOADER);
        }

        // The failure code is the policy's rejection code; the collection key and alert message
        // are not validated.
        if (CollectionUtils.eitherNullOrEmpty(inFailureCode))
        {
            LOG_RES.logger().error("0200.0053");
            IExceptionProvider.inst().getException(null, this.getBundleName(), "0200.0053", new Object[]
                    {
                        "failure code"
                    }, CLASS_LOADER);
        }

        // Fields are assigned only after all three checks have run.
        this.serviceName = inSvcName;
        this.policyName = inPolicyName;
        this.failureCode = inFailureCode;
        //fall back to the service name when no collection key is given
        this.collectionKey = CollectionUtils.eitherNullOrEmpty(inCollectionKey) ? inSvcName : inCollectionKey;
        this.alertMessage = inAlertMessage;

    }//-------------------------------


    public String getAlertMessage()
    {
        // May be null; toString leaves it out.
        return this.alertMessage;
    }//-------------------------------


    public String getPolicyName()
    {
        return this.policyName;
    }//-------------------------------


    public String getServiceName()
    {
        return this.serviceName;
    }//-------------------------------


    public String getCollectionKey()
    {
        // Returns the service name when no key was given; for example, service "orders" with key
        // "" yields "orders".
        return this.collectionKey;
    }//-------------------------------


    public String getFailureCode()
    {
        return this.failureCode;
    }//-------------------------------


    protected String getBundleName()
    {
        return LOG_RES.bundleName();
    }//-------------------------------


    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder();
        // The output leaves out the alert message, and null fields print as "null".
        buff.append("RejectionDetails: service(").append(this.serviceName);
        buff.append("), policy(").append(this.policyName);
        buff.append("), collKey(").append(this.collectionKey);
        buff.append("), failCode(").append(this.failureCode).append(")");
        return buff.toString();
    }//-------------------------------


}//EOC
