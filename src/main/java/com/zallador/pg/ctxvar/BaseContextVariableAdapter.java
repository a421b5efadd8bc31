/*
 * Reads and writes built-in mediator context variables against a gateway message context. getValue
 * maps each MediatorContextVariableType to one source. The source is a message property, a
 * transport header of the current direction, a stored ContextVariable from
 * BaseContextVariableManager, the current service invoke event, the authorization manager bean or
 * the local host. An unsupported type, or any failure while reading, ends in a context variable
 * exception. setValue ignores read-only variables and writes MESSAGE_TYPE to the messageType
 * property. It merges PROTOCOL_HEADERS into the transport header map of the current direction and
 * stores any other type on the ContextVariable itself.
 */
package com.zallador.pg.ctxvar;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.exceptions.IContextVariableException;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.exceptions.IPgMenException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.synapse.MessageContext;

public class BaseContextVariableAdapter {

  public static final String BEAN_NAME = "ContextVariableAdapter";
  protected static final ILoggingResources LOG_RES =
    ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(BaseContextVariableAdapter.class,
        ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
  /**
   * Class loader of this class's logging resources, exposed to subclasses together with
   * getBundleName.
   */
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
  /**
   * Message property name read as the fallback value for IS_USER.
   */
  protected static final String IS_USER = "is.currentUser";

  protected String getBundleName() {
    return LOG_RES.bundleName();
  }

  public Serializable getValue(MediatorContextVariableType ctxVarType,
    GatewayMessageContext msgCtx) {
    return getValue(ctxVarType, msgCtx, null);
  }

  public Serializable getValue(MediatorContextVariableType ctxVarType,
    GatewayMessageContext msgCtx, String keyName) {
    Serializable serValue = null;
    // Responses read RESPONSE_TRANSPORT_HEADERS and requests read TRANSPORT_HEADERS; the map may
    // be null, and the header lookups below receive it as is.
    Map<String, String> transportHeaders = (Map<String, String>) msgCtx.getProperty(
      (msgCtx.isResponse() ? "RESPONSE_TRANSPORT_HEADERS"
        : "TRANSPORT_HEADERS"));
    try {
      if (ctxVarType == MediatorContextVariableType.OPERATION_NAME) {
        // The cast requires a RestMessageContext; any other type throws ClassCastException, which
        // the catch wraps. When the resource path is null, the operation name of the current
        // service invoke event is used, and null is returned when there is no event either.
        serValue = ((RestMessageContext) msgCtx).getResourcePath();
        if (serValue == null) {
          ServiceInvokeEvent invokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
          if (invokeEvent != null) {
            serValue = invokeEvent.getOperationName();
            return serValue;
          }
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.IS_USER) {
        // The property is only a fallback: when the authorizationManager bean exists, its session
        // user replaces it even if that user is null.
        serValue = (Serializable) msgCtx.getProperty(IS_USER);
        IAuthorizationManager authMgr = (IAuthorizationManager) ConfigProvider
          .getInstance()
          .getBeanProvider()
          .getBean("authorizationManager");
        if (authMgr != null) {
          serValue = authMgr.getSessionUser();
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.INBOUND_METHOD) {
        Object property = msgCtx.getProperty("HTTP_METHOD_OBJECT");
        // A MethodType is reduced to its enum name, so GET becomes "GET"; any other property value
        // is returned unchanged after the Serializable cast.
        if (property instanceof MethodType) {
          serValue = ((MethodType) property).name();
          return serValue;
        }
        serValue = (Serializable) property;
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.INBOUND_REQUEST_URI) {
        serValue = (Serializable) msgCtx.getProperty(
          "TransportInURL");
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.ROUTING_METHOD) {
        // A value stored in the context variable takes precedence. Only when it is absent or null
        // does the HTTP method name serve, and null is returned when neither exists.
        ContextVariable ctxVar = BaseContextVariableManager.inst()
          .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
        if (null == serValue) {
          Object httpMethod = msgCtx.getProperty(
            "HTTP_METHOD_OBJECT");
          if (null == httpMethod) {
            return null;
          }
          serValue = ((MethodType) httpMethod).name();
        }
        return serValue;

      } else if (ctxVarType == MediatorContextVariableType.MESSAGE_TYPE) {
        ContextVariable ctxVar = BaseContextVariableManager.inst()
          .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
        if (null == serValue) {
          // The fallback is the Content-Type header of the current direction, looked up with null
          // as the default.
          serValue = RuntimeHttpUtils.getHeaderValue(
            transportHeaders, "Content-Type", null);
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.BUILDER_TYPE) {
        ContextVariable ctxVar = BaseContextVariableManager.inst()
          .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
        if (null == serValue) {
          // BUILDER_TYPE falls back to the Accept header instead of Content-Type.
          serValue = RuntimeHttpUtils.getHeaderValue(
            transportHeaders, "Accept", null);
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.INBOUND_PROTOCOL) {
        serValue = msgCtx.getIncomingTransportName();
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.CONSUMER_APP) {
        Application identifiedApplication = (Application) msgCtx.getProperty("gateway.identifiedApplication");
        if (null != identifiedApplication) {
          serValue = identifiedApplication.getName();
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.VIRTUAL_SERVICE_NAME) {
        serValue = msgCtx.getServiceDisplayName();
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.NATIVE_ENDPOINT) {
        // In the request payload processing stage the lookup is skipped and an empty string is
        // returned.
        if ("requestPayloadProcessing".equalsIgnoreCase((String) msgCtx.getProperty("pg.context.stageKey"))) {
          LOG_RES.logger().debugString(
            () -> "Native service endpoint cannot be queried using NATIVE_ENDPOINT context variable in Request Processing stage!"
          );
          return "";
        }
        // Lookup order is the pg.native.endpoint property, then the address of the Synapse To
        // endpoint reference, then an empty string. The cast assumes msgCtx is also a Synapse
        // MessageContext.
        serValue = (String) msgCtx.getProperty("pg.native.endpoint");
        if (null == serValue) {
          EndpointReference epr = ((MessageContext) msgCtx).getTo();
          serValue = (null != epr) ? epr.getAddress() : "";
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.NATIVE_PROVIDER_ERROR) {
        ContextVariable ctxVar = BaseContextVariableManager.inst()
          .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.INBOUND_IP) {
        serValue = InetAddrUtil.getRemoteIp(msgCtx);
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.MEDIATOR_HOSTNAME) {
        // getLocalHost can throw UnknownHostException, which the catch wraps in a context variable
        // exception.
        InetAddress localHostInetAddress = InetAddress.getLocalHost();
        serValue = localHostInetAddress.getHostName();
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.MEDIATOR_IP) {
        InetAddress localHostInetAddress = InetAddress.getLocalHost();
        serValue = localHostInetAddress.getHostAddress();
        return serValue;
      } else if (ctxVarType == MediatorContextVariableType.PROTOCOL_HEADERS) {
        // Without a key the result is a new HashMap copy of all headers, empty when there are
        // none, so changing it leaves the message's header map untouched. With a key, only that
        // header's value is returned.
        if (keyName == null) {
          HashMap<String, String> hashMap = new HashMap<>();
          try {
            if (transportHeaders != null && transportHeaders.size() > 0) {
              hashMap.putAll(transportHeaders);
            }
          } catch (NullPointerException e) {
            // empty body
          }
          serValue = hashMap;
          return serValue;
        }
        serValue = RuntimeHttpUtils.getHeaderValue(transportHeaders, keyName, null);
        return serValue;
      } else {
        // The exception built here also enters the catch below. The catch rethrows it unchanged
        // when it is an IContextVariableException or IPgMenException and wraps it otherwise.
        LOG_RES.logger().debug("0300.0023", new Object[] { ctxVarType });
        throw IExceptionProvider.inst()
          .getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, getClass(),
            "0300.0023", ctxVarType);
      }
    } catch (Exception e) {
      // Gateway exceptions pass through with their own message. Anything else is logged at debug
      // with its cause and wrapped as a context variable exception with the original as cause.
      if (e instanceof IContextVariableException || e instanceof IPgMenException) {
        throw (RuntimeException) e;
      }
      LOG_RES.logger().debug("0300.0023", new Object[] { ctxVarType.name() }, e);
      throw IExceptionProvider.inst()
        .getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, getClass(),
          "0300.0023", new Object[] { ctxVarType }, e);
    }
  }

  void setValue(ContextVariable ctxVar, Serializable serValue,
    GatewayMessageContext msgCtx) {
    setValue(ctxVar, serValue, msgCtx, null);
  }

  void setValue(ContextVariable ctxVar, Serializable serValue,
    GatewayMessageContext msgCtx, String keyName) {
    MediatorContextVariableType ctxVarType = ctxVar.getContextVariableType();
    // A write to a read-only variable is ignored without any error.
    if (!ctxVar.isReadOnly()) {
      if (ctxVarType == MediatorContextVariableType.MESSAGE_TYPE) {
        // MESSAGE_TYPE is written to the messageType property rather than to the variable; a value
        // that is not a String throws ClassCastException.
        msgCtx.setProperty("messageType", (String) serValue);
      } else if (ctxVarType == MediatorContextVariableType.PROTOCOL_HEADERS) {
        String headerProperty = msgCtx.isResponse()
          ? "RESPONSE_TRANSPORT_HEADERS"
          : "TRANSPORT_HEADERS";
        if (keyName == null) {
          // A whole-map write requires a Map; null or any other type is logged and rejected with
          // an exception that names the actual class.
          if (!(serValue instanceof Map)) {
            String badClassName = serValue == null ? "null"
              : serValue.getClass().getName();
            LOG_RES.logger().error("0300.0024", new Object[] {
              MediatorContextVariableType.PROTOCOL_HEADERS.name(),
              badClassName, Map.class.getName() });
            throw IExceptionProvider
              .inst().getException(
                IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
                getClass(), "0050.0344",
                MediatorContextVariableType.PROTOCOL_HEADERS.name(),
                badClassName, Map.class.getName());
          }
          // The header map is created and stored if absent, then merged. Keys in the new map
          // overwrite matching headers, the other existing headers remain, and none are removed.
          Map transportMap = (Map) msgCtx.getProperty(headerProperty);
          if (transportMap == null) {
            transportMap = new HashMap<String, String>();
            msgCtx.setProperty(headerProperty, transportMap);
          }
          transportMap.putAll((Map) serValue);
        } else {
          Map hdrsMap = (Map) msgCtx.getProperty(headerProperty);
          if (hdrsMap == null) {
            hdrsMap = new HashMap<String, String>();
            msgCtx.setProperty(headerProperty, hdrsMap);
          }
          // With a key, a single header is set or replaced in the current direction's map, which
          // is created first if absent.
          hdrsMap.put(keyName, serValue);
        }
      } else {
        // Every other type keeps its value on the ContextVariable object itself.
        ctxVar.setValue(serValue);
      }
    }
  }
}
