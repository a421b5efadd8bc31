/*
 * Reads and writes mediator-level context variables from a Synapse or Axis2 message context: the
 * operation name, the gateway target name, the SOAP header blocks, and the current interval's
 * performance figures for the service. Any other variable type is passed to the base adapter. The
 * GatewayMessageContext overloads wrap the Axis2 context in a ContextWrapper and forward to the
 * ContextWrapper overloads. Those overloads convert back with
 * MessageContextUtils.getGatewayMessageContext when they delegate. SOAP header access goes through
 * a SoapEnvelopeWrapper built on the live envelope, not a copy, with keyName read as a zero-based
 * header index.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.MessageContextUtils.ContextWrapper;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;

/**
 * Reads and writes Gateway MediatorContextVariable(s)
 */
class MediatorContextVariableAdapter extends BaseContextVariableAdapter {
    
    /**
     * Shared logger and message resources; the quoted codes such as 0300.0021 are message keys
     * resolved through these resources.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( MediatorContextVariableAdapter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS );
    
    final static String JAAS_MSG_SUBJECT = "sin.jaas.transport.subject";

    /**
     * A null key means the variable as a whole; for SOAP_HEADERS that is the full list of header
     * blocks rather than one block's XML.
     */
    public Serializable getValue(MediatorContextVariableType ctxVarType, ContextWrapper msgCtx) {
        return getValue(ctxVarType, msgCtx, (String)null);
    }

    /**
     * The Axis2MessageContextWrapper check runs before the MessageContext check, so such a wrapper
     * is always unwrapped to its Axis2 context. Any other GatewayMessageContext implementation
     * leaves the wrapper null.
     */
    @Override
    public Serializable getValue(MediatorContextVariableType ctxVarType, GatewayMessageContext msgCtx, String keyName ) {
        ContextWrapper msgCtxWrapper = null;

        if ( msgCtx instanceof Axis2MessageContextWrapper ) {
            msgCtxWrapper = new ContextWrapper( ((Axis2MessageContextWrapper)msgCtx).getAxis2MessageContext() );
        } else if ( msgCtx instanceof MessageContext ) {
            msgCtxWrapper = new ContextWrapper( (MessageContext) msgCtx );
        }
        return getValue( ctxVarType, msgCtxWrapper, keyName );
    }

    /**
     * Picks the branch by identity comparison on the enum constant; types not matched here fall
     * through to the base adapter at the end.
     */
    public Serializable getValue(MediatorContextVariableType ctxVarType, ContextWrapper msgCtx, String keyName ) throws ContextVariableException {
        Serializable serValue = null;

        // Resolution order: the operation QName's local part with any REST method prefix stripped;
        // otherwise the resource path when there is no operation; otherwise the operation name of
        // the current service invoke event. An operation with a null QName also reaches that last
        // step.
        if (ctxVarType == MediatorContextVariableType.OPERATION_NAME) {

            String opName = null;
            AxisOperation ao = msgCtx.getAxisOperation();
            if (ao != null) {
                QName qn = ao.getName();
                if (qn != null) {
                    opName = qn.getLocalPart();
                    opName = removeMethodPrefix(msgCtx, opName, ao);
                }
            } else { // no operation, use the resource path
                opName = msgCtx.getResourcePath();
            }
            serValue = opName;
            if ( serValue == null ) {
                ServiceInvokeEvent invokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
                if ( invokeEvent != null ) {
                    serValue = invokeEvent.getOperationName();
                }
            }
        } else if (ctxVarType == MediatorContextVariableType.TARGET_NAME) {
            serValue = PolicyGateway.getInstance().getTargetName();
        } else if (ctxVarType == MediatorContextVariableType.SOAP_HEADERS) {
            SOAPEnvelope soapEnv = msgCtx.getEnvelope();
            // Not cloning means getHeaderBlocks returns the live header nodes. Because
            // getSoapHeader creates a header when none exists, reading this variable can add an
            // empty header to the envelope.
            boolean cloneMe = false;
            if ( soapEnv == null ) {
                LOG_RES.logger().trace("0300.0021", new Object[]{msgCtx});
            } else {     
                SoapEnvelopeWrapper serWrapper = new SoapEnvelopeWrapper(soapEnv, cloneMe, msgCtx.isSOAP11());
                // With no key, the whole ArrayList of blocks is returned. With key "1" and three
                // blocks, the second block's XML string is returned; key "5" leaves the value
                // null. A non-numeric key or a negative one such as "-1" (get(-1) throws) is
                // logged and rethrown as ContextVariableException.
                if ( keyName == null ) {
                    serValue = serWrapper.getHeaderBlocks();
                } else {
                    // try and get a particular header
                    try {
                        int idx = Integer.parseInt(keyName);
                        List<SOAPHeaderBlock> headerBlocks = serWrapper.getHeaderBlocks();
                        if ( headerBlocks.size() > idx ) {
                            serValue = headerBlocks.get(idx).toString();
                        }
                    } catch (Exception e ) {
                        LOG_RES.logger().error("0300.0022", new Object[]{keyName, e.getMessage()}, e );
                        throw new ContextVariableException( this.getClass(), e, "0300.0022", new Object[]{keyName, e.getMessage()}, e );
                    }
                }
            }
        } else if ( ctxVarType == MediatorContextVariableType.INTERVAL_FAULT_COUNT ) {
            
            // The interval branches all look up the reporter's current metrics for the service. If
            // the service name or the metrics are missing, the counts default to 0 and the timing
            // values default to -1.
            String serviceName = msgCtx.getServiceName();
            if ( serviceName != null ) {
                PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo( serviceName );
                if (perfData != null) {
                    serValue = perfData.getAccumulator().getFailureCount();
                }
            }
            if ( serValue == null ) {
                serValue = 0;
            }
            
        } else if ( ctxVarType == MediatorContextVariableType.INTERVAL_SUCCESS_COUNT ) {
            
            String serviceName = msgCtx.getServiceName();
            if ( serviceName != null ) {
                PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo( serviceName );
                if (perfData != null) {
                    Accumulator accumulator = perfData.getAccumulator();
                    serValue = accumulator.getSuccessCount();
                }              
            }
            if ( serValue == null ) {
                serValue = 0;
            }  
            
        } else if ( ctxVarType == MediatorContextVariableType.INTERVAL_TOTAL_COUNT ) {
            
            String serviceName = msgCtx.getServiceName();
            if ( serviceName != null ) {
                PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo( serviceName );
                if (perfData != null) {
                    Accumulator accumulator = perfData.getAccumulator();
                    int good = accumulator.getSuccessCount();
                    int bad  = accumulator.getFailureCount();
                    // The total is success plus failure for the same interval, e.g. 7 good and 2
                    // bad give 9.
                    serValue = good + bad;
                }              
            }
            if ( serValue == null ) {
                serValue = 0;
            }  
            
        } else if ( ctxVarType == MediatorContextVariableType.INTERVAL_AVG_SUCCESS_TIME ) {
            
            String serviceName = msgCtx.getServiceName();
            if ( serviceName != null ) {
                PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo( serviceName );
                if (perfData != null) {
                    // The average success time is rounded to the nearest whole number before
                    // returning, e.g. 12.5 becomes 13.
                    serValue = Math.round(perfData.getAccumulator().getAverageSuccess());
                }              
            }
            if ( serValue == null ) {
                // -1 rather than 0 marks "no data", since 0 could be a real timing.
                serValue = -1;
            }  
            
        } else if ( ctxVarType == MediatorContextVariableType.INTERVAL_FASTEST_SUCCESS_INVOKE ) {
            
            String serviceName = msgCtx.getServiceName();
            if ( serviceName != null ) {
                PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo( serviceName );
                if (perfData != null) {
                    serValue = perfData.getAccumulator().getFastestGoodInvoke();
                }              
            }
            if ( serValue == null ) {
                serValue = -1;
            }  
            
        } else if ( ctxVarType == MediatorContextVariableType.INTERVAL_SLOWEST_SUCCESS_INVOKE ) {
            
            String serviceName = msgCtx.getServiceName();
            if ( serviceName != null ) {
                PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo( serviceName );
                if (perfData != null) {
                    serValue = perfData.getAccumulator().getSlowestGoodInvoke();
                }              
            }
            if ( serValue == null ) {
                serValue = -1;
            }  
            
        } else {
            // Converts the wrapper back to a GatewayMessageContext so the base adapter can resolve
            // the remaining variable types.
            serValue = super.getValue(ctxVarType, MessageContextUtils.getGatewayMessageContext(msgCtx), keyName);
        }
        return serValue;
    }

    // remove the HTTP method name prefix from the operation name
    private String removeMethodPrefix(MessageContextUtils.ContextWrapper msgCtx, String operationName, AxisOperation ao) {
        // Only services whose pg:isREST20 parameter is Boolean true are affected; a non-Boolean
        // value would fail the cast with ClassCastException. The prefix is the HTTP_METHOD_OBJECT
        // property plus "_". Everything up to and including its first occurrence is cut, e.g.
        // method GET turns "GET_getOrders" into "getOrders". Because indexOf is used, the match
        // need not be at the start.
        AxisService axisService = ao.getAxisService();
        if (axisService != null) {
            Object rest20ParamValue = axisService.getParameterValue("pg:isREST20");
            if (rest20ParamValue != null) {
                boolean isREST20 = ((Boolean)(rest20ParamValue)).booleanValue();
                if (isREST20) {
                    String reqMethod = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
                    String operationNamePrefix = reqMethod + "_";
                    int prefixIndex = operationName.indexOf(operationNamePrefix);
                    if (prefixIndex != -1)
                        operationName = operationName.substring(prefixIndex + operationNamePrefix.length());
                }
            }
        }
        return operationName;
    }

    /**
     * Key-less overload; a null key addresses the whole variable.
     */
    void setValue(ContextVariable ctxVar, Serializable serValue, ContextWrapper msgCtx) 
    {
        setValue(ctxVar, serValue, msgCtx, (String)null);
    }

    /**
     * Same unwrapping rule as the getValue overload: an Axis2MessageContextWrapper is checked
     * first, and any other implementation yields a null wrapper.
     */
    @Override
    void setValue(ContextVariable ctxVar, Serializable serValue, GatewayMessageContext msgCtx, String keyName)
    {
        ContextWrapper msgCtxWrapper = null;

        if ( msgCtx instanceof Axis2MessageContextWrapper ) {
            msgCtxWrapper = new ContextWrapper( ((Axis2MessageContextWrapper)msgCtx).getAxis2MessageContext() );
        } else if ( msgCtx instanceof MessageContext ) {
            msgCtxWrapper = new ContextWrapper( (MessageContext) msgCtx );
        }
        setValue(ctxVar, serValue, msgCtxWrapper, keyName);
    }

    void setValue(ContextVariable ctxVar, Serializable serValue, ContextWrapper msgCtx, String keyName)
    {
        MediatorContextVariableType ctxVarType = (MediatorContextVariableType) ctxVar.getContextVariableType();

        // Writes to read-only variables are silently ignored; no exception is thrown.
        if ( ctxVar.isReadOnly() ) { return; }
        
        // Writing SOAP headers edits the live envelope. Without a key: null removes every block, a
        // List replaces all header children in list order, and any other type is logged and
        // rejected with ContextVariableException.
        if (ctxVarType == MediatorContextVariableType.SOAP_HEADERS) {
            SOAPEnvelope soapEnv = msgCtx.getEnvelope();
            if ( soapEnv == null ) {
                LOG_RES.logger().debug("0300.0021", new Object[]{msgCtx} );
            } else {
                boolean cloneMe = false; // NO - we want to modify the real thing
                SoapEnvelopeWrapper soapWrapper = new SoapEnvelopeWrapper(soapEnv, cloneMe, msgCtx.isSOAP11());
                if ( keyName == null ) {
                    if ( serValue == null ) {
                        soapWrapper.removeSoapHeaderBlocks();
                    } else if ( serValue instanceof java.util.List ){
                        soapWrapper.setHeaderBlocks((List<SOAPHeaderBlock>) serValue);
                    } else {
                        final String badClassName = serValue.getClass().getName();
                        LOG_RES.logger().error("0300.0024", new Object[]{MediatorContextVariableType.SOAP_HEADERS.name(), badClassName, List.class.getName()});
                        throw new ContextVariableException(this.getClass(), "0050.0344", MediatorContextVariableType.SOAP_HEADERS.name(), badClassName, List.class.getName() );
                    }
                } else {
                    // set/remove a particular header
                    int pos = Integer.parseInt(keyName);
                    // The key is parsed as a zero-based index, and a non-numeric key throws
                    // NumberFormatException here. A null value detaches the block at that index.
                    // Any other value is cast to String and parsed as XML to replace that block.
                    if ( serValue == null ) {
                        soapWrapper.removeHeaderBlock(pos);
                    }
                    else {
                        soapWrapper.setHeaderBlockString( (String) serValue, pos);
                    }
                }
            }
        } else {
            // Non-header types are written by the base adapter against the converted
            // GatewayMessageContext.
            super.setValue(ctxVar, serValue, MessageContextUtils.getGatewayMessageContext(msgCtx), keyName);
        }
    }
}
