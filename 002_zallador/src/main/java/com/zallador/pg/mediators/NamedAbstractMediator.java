/*
 * Gives a Synapse mediator a settable name and builds policy-violation exceptions from a message
 * context. getPolicyViolationException first writes an HTTP status code and message onto the
 * context. It then asks the configured exception provider bean for an exception tagged with the
 * versioned service name and the mediator's name, falling back to a default when the name is
 * unset.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.exceptions.IExceptionProvider;

import java.util.Properties;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * NamedAbstractMediator extends a AbstractMediator to add the name. The
 * "setName()" method has been added to set the mediator's name.
 * 
 */
public abstract class NamedAbstractMediator extends AbstractMediator implements INamedMediator {
    String name;
	public static final String DEFAULT_POLICY_NAME = "Unknown-Policy";

    /** Default Constructor */
    protected NamedAbstractMediator() {
        super();
    }

    /**
     * Initialised the constructor with the name.
     *
     * @param name
     *            name of the mediator
     */
    protected NamedAbstractMediator(String name) {
        this.name = name;
    }

    /**
     * Sets the name.
     *
     * @param name
     *            name of the mediator
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name
                ;
    }

	/**
	 * Requires ctx to be a GatewayMessageContext, since the cast of it below throws otherwise.
	 */
	public RuntimeException getPolicyViolationException(MessageContext ctx, Class claz,
			String msg, Object... args) {
		Object statusCodeObject = ctx.getProperty("pg.enforce.statusCode");
		// Only an Integer stored under "pg.enforce.statusCode" is used; a null or any other type
		// falls to 500 Internal Server Error.
		if(statusCodeObject instanceof Integer){
			int statusCode = (Integer)statusCodeObject;
			ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
			// A custom text in "enforce.statusMessage" wins; otherwise the standard reason phrase
			// for the code is used, so 404 gives "Not Found".
			String statusMessage = ctx.getProperty("enforce.statusMessage") !=null ? (String)ctx.getProperty("enforce.statusMessage") : HttpStatus.getStatusText(statusCode);
				ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
		} else {
			ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
					HttpStatus.SC_INTERNAL_SERVER_ERROR);
			ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
					HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
		}
		IExceptionProvider exceptionProvider=(IExceptionProvider) ConfigProvider.getInstance().getBeanProvider().getBean("exceptionProvider");
		Properties props= new Properties();
		props.put("vs_name",((GatewayMessageContext)ctx).getServiceNameWithVersion());
		props.put("policy_name",getPolicyName());
		return exceptionProvider.getException(IExceptionProvider.ExceptionType.POLICY_VOILATION_EXCEPTION,claz, msg, args,props);
	}
	private String getPolicyName(){
		String policyName=getName();
		// An empty name is treated like null, so the exception never carries a blank policy name.
		if(policyName==null||policyName.isEmpty()){
			policyName= DEFAULT_POLICY_NAME;
		}
		return policyName;
	}
}
