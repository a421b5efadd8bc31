/*
 * Reads and writes the built-in mediator context variables of a message. Each
 * MediatorContextVariableType maps to where its value lives: message-context properties, the
 * wrapper's own getters, the SOAP envelope, the transport header map, stored ContextVariable
 * objects, the local host, the gateway instance, or per-service interval metrics from the
 * reporter. getValue dispatches on the type in one if/else chain and turns unexpected failures
 * into ContextVariableException. setValue changes only writable variables, and only the message
 * type, SOAP headers and protocol headers are written to the message itself; every other type is
 * stored on the ContextVariable. An optional key narrows SOAP and protocol header access to one
 * header block index or one header name.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils.ContextWrapper;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 * Holds no per-message state beyond the logging fields; every call receives the message context as
 * an argument.
 */
class MediatorContextVariableAdapter 
{
  /**
   * Shared logging resource whose logger emits the numbered messages used below; the bundle name
   * and class loader fields are copied from it per instance.
   */
  protected final static PGLoggingResources LOG_RES =
    new PGLoggingResources(MediatorContextVariableAdapter.class, PGLoggingResources.LoggingFacility.CORE);
  protected final String BUNDLE_NAME = LOG_RES.bundleName();
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

  /**
   * Message-context property key read for IS_USER before the authorization manager is consulted.
   */
  static final String IS_USER = "is.currentUser";
  static final String JAAS_MSG_SUBJECT = "sin.jaas.transport.subject";

  //---------------------------------------------------------
  // getValue()
  //---------------------------
  public Serializable getValue(MediatorContextVariableType ctxVarType, ContextWrapper msgCtx) 
  throws ContextVariableException
  {
    // A null key makes SOAP_HEADERS yield the whole header block list and PROTOCOL_HEADERS a copy
    // of the whole header map.
    return getValue(ctxVarType, msgCtx, null);
  }

  //---------------------------------------------------------
  // getValue()
  //---------------------------
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public Serializable getValue(MediatorContextVariableType ctxVarType, ContextWrapper msgCtx, String keyName) 
  throws ContextVariableException
  {
    Serializable serValue = null;
    try {
      if (ctxVarType == MediatorContextVariableType.IS_USER) {
        // The property value is only a fallback: when an authorizationManager bean exists, its
        // session user replaces it, even if that user is null.
        serValue = (String) msgCtx.getProperty(IS_USER);

        IAuthorizationManager authMgr = null;
        authMgr = (IAuthorizationManager) ConfigUtil.getInstance().getBean("authorizationManager");
        if(null != authMgr) {
          serValue = authMgr.getSessionUser();
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INBOUND_METHOD) {
        // The casts assume String properties; a property of another type throws
        // ClassCastException, which the final catch wraps as 0050.0322.
        serValue = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
      }
      else if (ctxVarType == MediatorContextVariableType.INBOUND_REQUEST_URI) {
        serValue = (String) msgCtx.getProperty("TransportInURL");
      }
      else if (ctxVarType == MediatorContextVariableType.ROUTING_METHOD) {
        // ROUTING_METHOD, BUILDER_TYPE and NATIVE_PROVIDER_ERROR come from variables already
        // stored by ContextVariableManager for this message; if none is stored the result is null
        // rather than an error.
        ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) 
          serValue = ctxVar.getValue();
      }
      else if (ctxVarType == MediatorContextVariableType.MESSAGE_TYPE) {
        serValue = msgCtx.getContentType();
      }
      else if (ctxVarType == MediatorContextVariableType.BUILDER_TYPE) {
        ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) 
          serValue = ctxVar.getValue();
      }
      else if (ctxVarType == MediatorContextVariableType.INBOUND_PROTOCOL) {
        serValue = msgCtx.getIncomingTransportName();
      }
      else if (ctxVarType == MediatorContextVariableType.CONSUMER_APP) {
        serValue = (String) msgCtx.getProperty("pg.service.consumer.name");
      }
      else if (ctxVarType == MediatorContextVariableType.VIRTUAL_SERVICE_NAME) {
        serValue = msgCtx.getServiceDisplayName();
      }
      else if (ctxVarType == MediatorContextVariableType.OPERATION_NAME) {
        String opName = null;

        //------------------------------------------------------------------
        // see if the operation name is known yet
        //----------------------------------------
        AxisOperation ao = msgCtx.getAxisOperation();
        // If the Axis operation exists but has no QName, opName stays null; the wrapper's own
        // operation name is used only when there is no Axis operation at all.
        if (ao != null) {
          QName qn = ao.getName();
          if (qn != null) {
            opName = qn.getLocalPart();
              
            // The REST 2.0 prefix strip runs only on the Axis operation name, never on the
            // fallback name.
            opName = removeMethodPrefix(msgCtx, opName, ao);
          }
        } 
        else {
          //------------------------------------------------------------------
          // no Axis operation: fall back to the wrapper's operation name
          //------------------------------------------------------------------
          opName = msgCtx.getOperationName();
        }
        serValue = opName;
      }
      else if (ctxVarType == MediatorContextVariableType.NATIVE_PROVIDER_ERROR) {
        ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) 
          serValue = ctxVar.getValue();
      }
      else if (ctxVarType == MediatorContextVariableType.INBOUND_IP) {
        serValue = InetAddrUtil.getRemoteIp(msgCtx);
      }
      else if (ctxVarType == MediatorContextVariableType.MEDIATOR_HOSTNAME) {
        // The local host is looked up on every call; an UnknownHostException falls to the final
        // catch and becomes error 0050.0322.
        serValue = InetAddress.getLocalHost().getHostName();
      }
      else if (ctxVarType == MediatorContextVariableType.MEDIATOR_IP) {
        serValue = InetAddress.getLocalHost().getHostAddress();
      }
      else if (ctxVarType == MediatorContextVariableType.TARGET_NAME) {
        serValue = PolicyGateway.getInstance().getTargetName();
      }
      else if (ctxVarType == MediatorContextVariableType.SOAP_HEADERS) {
        SOAPEnvelope soapEnv = msgCtx.getEnvelope();
        boolean cloneMe = false;
        if (soapEnv == null) {
          // A missing envelope is only traced and the result stays null, so callers get null
          // rather than an exception.
          LOG_RES.logger().trace("0050.0320", new Object[] { msgCtx });
        }
        else {
          SoapEnvelopeWrapper serWrapper = new SoapEnvelopeWrapper(soapEnv, cloneMe, msgCtx.isSOAP11());
          if (keyName == null) {
            serValue = serWrapper.getHeaderBlocks();
          }
          else {
            try {
              // The key is a list index: "2" returns the third header block as a string. A
              // non-numeric key or an index out of range is logged as 0050.0345 and thrown, and
              // that exception passes the outer ContextVariableException catch unchanged.
              int idx = Integer.parseInt(keyName);
              serValue = serWrapper.getHeaderBlocks().get(idx).toString();
            } 
            catch (Exception e) {
              LOG_RES.logger().error("0050.0345", new Object[] { keyName, e.getMessage() }, e);
              throw new ContextVariableException(getClass(), "0050.0345", new Object[] { keyName, e.getMessage() }, e);
            }
          }
        }
      }
      else if (ctxVarType == MediatorContextVariableType.PROTOCOL_HEADERS) {
        Map transportMap = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
        if (keyName == null) {
          // Headers are copied into a new HashMap, so a caller changing the result does not alter
          // the message's transport map; a null or empty map yields an empty map, never null.
          HashMap<String, String> hashMap = new HashMap<String, String>();
          try {
            // A NullPointerException while copying is swallowed, leaving whatever entries were
            // copied so far.
            if (transportMap != null && transportMap.size() > 0) {
              hashMap.putAll(transportMap);
            }
          }
          catch (NullPointerException npe) {}
          serValue = hashMap;
        }
        else {
          // With a key, lookup of that header name is left to HttpUtils, which receives the map
          // even when it is null.
          serValue = HttpUtils.getHeaderValue(transportMap, keyName, null);
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INTERVAL_FAULT_COUNT) {
        // The interval metrics read the reporter's current PerfDataEvent for this service; with no
        // service name or no metrics the count falls back to 0.
        String serviceName = msgCtx.getServiceName();
        if (serviceName != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(serviceName);
          if (perfData != null) {
            serValue = perfData.getAccumulator().getFailureCount();
          }
        }
        if (serValue == null) {
          serValue = 0;
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INTERVAL_SUCCESS_COUNT) {
        String serviceName = msgCtx.getServiceName();
        if (serviceName != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(serviceName);
          if (perfData != null) {
            serValue = perfData.getAccumulator().getSuccessCount();
          }
        }
        if (serValue == null) {
          serValue = 0;
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INTERVAL_TOTAL_COUNT) {
        String serviceName = msgCtx.getServiceName();
        if (serviceName != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(serviceName);
          if (perfData != null) {
            // Total is success plus failure from the same accumulator, e.g. 7 successes and 3
            // failures give 10.
            int good = perfData.getAccumulator().getSuccessCount();
            int bad = perfData.getAccumulator().getFailureCount();
            serValue = good + bad;
          }
        }
        if (serValue == null) {
          serValue = 0;
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INTERVAL_AVG_SUCCESS_TIME) {
        String serviceName = msgCtx.getServiceName();
        if (serviceName != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(serviceName);
          if (perfData != null) {
            // The average success time is rounded to the nearest whole number, e.g. 12.5 becomes
            // 13 and 12.4 becomes 12.
            serValue = Math.round(perfData.getAccumulator().getAverageSuccess());
          }
        }
        if (serValue == null) {
          // Timing variables default to -1 instead of 0 when no service name or metrics are
          // available, so a real zero time stays distinguishable from missing data.
          serValue = -1;
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INTERVAL_FASTEST_SUCCESS_INVOKE) {
        String serviceName = msgCtx.getServiceName();
        if (serviceName != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(serviceName);
          if (perfData != null) {
            // The fastest and slowest values are passed through from the accumulator unchanged,
            // with the same -1 default.
            serValue = perfData.getAccumulator().getFastestGoodInvoke();
          }
        }
        if (serValue == null) {
          serValue = -1;
        }
      }
      else if (ctxVarType == MediatorContextVariableType.INTERVAL_SLOWEST_SUCCESS_INVOKE) {
        String serviceName = msgCtx.getServiceName();
        if (serviceName != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(serviceName);
          if (perfData != null) {
            serValue = perfData.getAccumulator().getSlowestGoodInvoke();
          }
        }
        if (serValue == null) {
          serValue = -1;
        }
      }
      else {
        // Any type without a branch above is logged and rejected as 0050.0321.
        LOG_RES.logger().error("0050.0321", new Object[] { ctxVarType });
        throw new ContextVariableException(getClass(), "0050.0321", ctxVarType);
      }
    }
    catch (ContextVariableException ce) {
      //----------
      // rethrow
      //----------
      throw ce;
    }
    catch (PgMenException pe) {
      //----------
      // rethrow
      //----------
      throw pe;
    }
    catch (Exception e) {
      // Every other exception, such as a ClassCastException or UnknownHostException, is logged
      // with the type name and wrapped; ContextVariableException and PgMenException are rethrown
      // above without extra logging or wrapping.
      LOG_RES.logger().error("0050.0322", new Object[] { ctxVarType.name() }, e);
      throw new ContextVariableException(getClass(), "0050.0322", new Object[] { ctxVarType }, e);
    }

    return serValue;
  }

    /**
     * Removes the "&lt;http method&gt;_" prefix from the operation name of a REST 2.0 service.
     *
     * @param msgCtx      The mediator message context.
     * @param operationName  The original operation name.
     * @param ao          The Axis operation.
     * @return            The operation name without the prefix.
     */
    private String removeMethodPrefix(ContextWrapper msgCtx, String operationName, AxisOperation ao) {
        // Returns the name unchanged unless the service has a pg:isREST20 parameter set to Boolean
        // true; a non-Boolean parameter value throws ClassCastException.
        AxisService axisService = ao.getAxisService();
        if (axisService != null) {
            Object rest20ParamValue = axisService.getParameterValue("pg:isREST20");
            if (rest20ParamValue != null) {
                boolean isREST20 = ((Boolean) rest20ParamValue).booleanValue();
                if (isREST20) {
                    // remove the <http method>_ prefix for REST 2.0
                    String reqMethod = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
                    String operationNamePrefix =  reqMethod + "_";
                    // indexOf, not startsWith, so the prefix is matched anywhere. With method GET,
                    // both "GET_orders" and "v1_GET_orders" become "orders". If the HTTP method
                    // property is missing, the prefix becomes "null_" by string concatenation.
                    int prefixIndex = operationName.indexOf(operationNamePrefix);
                    if (prefixIndex != -1) {
                        operationName = operationName.substring(prefixIndex + operationNamePrefix.length());
                    }
                }
            }
        }

        return operationName;
    }


  //---------------------------------------------------------
  // setValue()
  //---------------------------
  void setValue(ContextVariable ctxVar, Serializable serValue, ContextWrapper msgCtx) 
  {
    // The null key makes SOAP_HEADERS and PROTOCOL_HEADERS act on the whole list or map.
    setValue(ctxVar, serValue, msgCtx, null);
  }

  //---------------------------------------------------------
  // setValue()
  //---------------------------
  @SuppressWarnings({ "rawtypes", "unchecked" })
  void setValue(ContextVariable ctxVar, Serializable serValue, ContextWrapper msgCtx, String keyName) 
  {
    MediatorContextVariableType ctxVarType = ctxVar.getContextVariableType();
    // Writes to read-only variables are ignored silently, with no log or exception.
    if (!ctxVar.isReadOnly()) {
      if (ctxVarType == MediatorContextVariableType.MESSAGE_TYPE) {
        // The new type is stored under the messageType property; the value must be a String or a
        // ClassCastException escapes.
        msgCtx.setProperty("messageType", (String) serValue); 
      }
      else if (ctxVarType == MediatorContextVariableType.SOAP_HEADERS) {
        SOAPEnvelope soapEnv = msgCtx.getEnvelope();
        if (soapEnv == null) {
          // Without an envelope there are no headers to change, so the call only logs at debug
          // level and returns.
          LOG_RES.logger().debug("0050.0320", new Object[] { msgCtx });
        }
        else {
          boolean cloneMe = false;
          SoapEnvelopeWrapper soapWrapper = new SoapEnvelopeWrapper(soapEnv, cloneMe, msgCtx.isSOAP11());
          if (keyName == null) {
            if (serValue == null) {
              // With no key, null removes every header block, a List replaces the blocks, and
              // anything else is rejected with 0050.0344. ContextVariableException is thrown here
              // without a throws clause, so it is unchecked.
              soapWrapper.removeSoapHeaderBlocks();
            }
            else {
              if ( (serValue instanceof List) == false ) {
                String badClassName = serValue.getClass().getName();
                LOG_RES.logger().error("0050.0344", new Object[] { MediatorContextVariableType.SOAP_HEADERS.name(), badClassName, List.class.getName() });
                throw new ContextVariableException(getClass(), "0050.0344", MediatorContextVariableType.SOAP_HEADERS.name(), badClassName, List.class.getName());
              }
              soapWrapper.setHeaderBlocks((List)serValue);
            }
          }
          else {
            // The key is an index as in getValue. A non-numeric key throws NumberFormatException,
            // which nothing here catches, and a non-null value must be a String.
            int pos = Integer.parseInt(keyName);
            if (serValue == null) {
              soapWrapper.removeHeaderBlock(pos);
            }
            else {
              soapWrapper.setHeaderBlockString((String)serValue, pos);
            }
          }
        }
      }
      else if (ctxVarType == MediatorContextVariableType.PROTOCOL_HEADERS) {
        if (keyName == null) {
          if ( (serValue instanceof Map) == false ) {
            // The whole-map form requires a Map; null fails the instanceof test and is reported as
            // "null".
            String badClassName = (serValue == null)? "null" : serValue.getClass().getName();
            LOG_RES.logger().error("0050.0344", new Object[] { MediatorContextVariableType.PROTOCOL_HEADERS.name(), badClassName, Map.class.getName() });
            throw new ContextVariableException(getClass(), "0050.0344", MediatorContextVariableType.PROTOCOL_HEADERS.name(), badClassName, Map.class.getName());
          }
          // Headers are merged, not replaced: existing entries stay unless the new map has the
          // same key. A missing map is created and stored on the message first.
          Map transportMap = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
          if (transportMap == null) {
            transportMap = new HashMap<String, String>();
            msgCtx.setProperty("TRANSPORT_HEADERS", transportMap);
          }
          transportMap.putAll((Map) serValue);
        }
        else {
          Map hdrsMap = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
          if (hdrsMap == null) {
            hdrsMap = new HashMap<String, String>();
            msgCtx.setProperty("TRANSPORT_HEADERS", hdrsMap);
          }
          // A single header is put under the key as given, including a null value, without further
          // type checking.
          hdrsMap.put(keyName, serValue);
        }
      }
      else {
        // All other writable types keep their value on the ContextVariable object itself rather
        // than on the message.
        ctxVar.setValue(serValue);
      }
    }
  }

}
