package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.LocalizedMessage;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * <code>StatsFaultMediator</code> is a fault mediator that leaves the message untouched.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class StatsFaultMediator extends AbstractMediator {
    // Protected so subclasses log through the same resources and facility.
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(StatsFaultMediator.class,
            PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    
    /**
     * Note that this is intentionally a no-op.
     * @param inSynCtx
     * @return Always <code>true</code>.
     */
    @Override
    public boolean mediate(MessageContext inSynCtx) 
    {
    	// Returning true lets the enclosing sequence continue with the message unchanged.
    	return true;
    }
    
    /**
	 * Extracts the fault exception from the message context.
	 * 
	 * @param inSynCtx The message context must not be <code>null</code>.
	 * @return The fault exception. May be <code>null</code>.
	 */
	private Exception extractReason(MessageContext inSynCtx)
	{
		Exception returnExcept = null;
		Object faultObj = inSynCtx.getProperty("ERROR_EXCEPTION");
		if ( faultObj != null )
		{
			// A present value of the wrong type is rejected, not ignored; the message names the
			// offending class. An absent property simply yields null.
			if ( !(faultObj instanceof Exception) )
			{
				LocalizedMessage lm = LOG_RES.newMessage("0201.0029", 
						new Object[] {faultObj.getClass().getName()});
				throw new IllegalArgumentException(lm.getMessage());
			}
			else
			{
				returnExcept = (Exception)faultObj;
			}
		}
		return returnExcept;
	}
	
	/**
	 * Extracts the fault code from the MesageContext
	 * 
	 * @param inSynCtx The message context must not be <code>null</code>.
	 * @return The fault code value. May be <code>null</code>.
	 */
	private String extractCode(MessageContext inSynCtx)
	{
		String returnCode = null;
		Object faultObj = inSynCtx.getProperty("ERROR_CODE");
		if ( faultObj != null )
		{
			// Same rule as the other extractors: absent gives null, any non-String value throws
			// IllegalArgumentException.
			if ( !(faultObj instanceof String) )
			{
				LocalizedMessage lm = LOG_RES.newMessage("0201.0030", 
						new Object[] {faultObj.getClass().getName()});
				throw new IllegalArgumentException(lm.getMessage());
			}
			else
			{
				returnCode = (String)faultObj;
			}
		}
		return returnCode;
	}
	
	/**
	 * Extracts the value of the fault reason element from the message
	 * context.
	 * 
	 * @param inSynCtx The message context to extract the fault reason from. May not
	 * be <code>null</code>.
	 * @return The fault reason value. May be <code>null</code>.
	 */
	private String extractMessage(MessageContext inSynCtx)
	{
		String returnMessage = null;
		Object faultObj = inSynCtx.getProperty("ERROR_MESSAGE");
		if ( faultObj != null )
		{
			// Only a String is accepted; a value of any other type throws rather than being
			// converted with toString.
			if ( !(faultObj instanceof String) )
			{
				LocalizedMessage lm = LOG_RES.newMessage("0201.0031", 
						new Object[] {faultObj.getClass().getName()});
				throw new IllegalArgumentException(lm.getMessage());
			}
			else
			{
				returnMessage = (String)faultObj;
			}
		}
		return returnMessage;
	}
	
	/**
	 * Extracts and returns the String version of the stackTrace of the fault from
	 * the error detail value of the supplied message context.
	 * @param inSynCtx The MessageContext to extract the stack trace from. Must not be
	 * <code>null</code>.
	 * @return The value of the stack trace value or <code>null</code>
	 * if it is unable to find a stack trace.
	 */
	private String extractStackTrace(MessageContext inSynCtx)
	{
		String returnTrace = null;
		Object faultObj = inSynCtx.getProperty("ERROR_DETAIL");
		if ( faultObj != null )
		{
			// The detail must already be a String; an object of another type, even an exception,
			// is rejected here.
			if ( !(faultObj instanceof String) )
			{
				LocalizedMessage lm = LOG_RES.newMessage("0201.0032", 
						new Object[] {faultObj.getClass().getName()});
				throw new IllegalArgumentException(lm.getMessage());
			}
			else
			{
				returnTrace = (String)faultObj;
			}
		}
		return returnTrace;
	}
}
