/*
 * Publishes a gateway API's endpoints to an external service registry over HTTP and withdraws them
 * again. registerService and unRegisterService walk the endpoints of a ServiceRegistryPublishInfo
 * and call registerEndpoint or deregisterEndpoint for each one, updating endpoint and overall
 * publish status as they go. Those per-endpoint methods get the payload and path parameters from
 * abstract hooks, put the parameter into the cached publish or unpublish URI, and send through
 * validateAndSendRequest. That method applies the timeouts, transport, SSL and headers from the
 * shared serviceRegistryModel, which must be set before any of these calls.
 */
package com.zallador.pg.serviceregistry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishPayload;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.APIGatewayTransport;
import com.zallador.pg.transports.ITransportManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.axiom.om.util.Base64;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * Base for concrete registries: subclasses decide the payload body, the path parameters and how a
 * payload is built, while this class owns URL building, HTTP sending and status bookkeeping.
 */
public abstract class AbstractServiceRegistry implements IServiceRegistry
{
   /**
    * Registry configuration read by almost every method here; nothing checks it for null, so it
    * has to be set through setServiceRegistryModel first.
    */
   protected ServiceRegistryModel serviceRegistryModel = null;

   /**
    * Built lazily by getPublishUri and then cached; setServiceRegistryModel does not clear it, so
    * a later model change does not alter an already built URI.
    */
   protected String publishUri;

   protected String unpublishUri;

   /**
    * Its transport map is looked up by URI scheme when registerEndpoint and deregisterEndpoint
    * send their requests.
    */
   protected ITransportManager transportManager;

   /**
    * Logger
    */
   private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
      .getLoggingResources(AbstractServiceRegistry.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

   public AbstractServiceRegistry()
   {
      super();
   }

   @Override
   public ServiceRegistryModel getServiceRegistryModel()
   {
      return serviceRegistryModel;
   }

   @Override
   public void setServiceRegistryModel(ServiceRegistryModel serviceRegistryModel)
   {
      this.serviceRegistryModel = serviceRegistryModel;
   }

   public ITransportManager getTransportManager()
   {
      return transportManager;
   }

   public void setTransportManager(ITransportManager mgr)
   {
      this.transportManager = mgr;
   }

   /**
    * Joins the model's endpoint URI with the registration path on the first call and returns the
    * cached string on every later call.
    */
   protected String getPublishUri()
   {
      if (publishUri == null)
      {
         String baseURI = serviceRegistryModel.getEndpointURI();
         String path = serviceRegistryModel.getRegistrationInfo().getPath();
         publishUri = formProperURL(baseURI, path);
      }
      return publishUri;
   }

   private String formProperURL(String baseURI, String path)
   {
      StringBuilder absoluteEndpointBuilder = new StringBuilder();
      if (baseURI != null && !baseURI.equals(""))
      {
         absoluteEndpointBuilder.append(baseURI);
         // Only one trailing slash is dropped, so the separator that the path carries or that is
         // inserted below is not doubled.
         if (baseURI.endsWith("/"))
         {
            absoluteEndpointBuilder.deleteCharAt(absoluteEndpointBuilder.length() - 1);
         }
      }
      // A path that already begins with "/" supplies its own separator; any other path gets one
      // inserted before it.
      if (path != null && !path.isEmpty() && path.startsWith("/"))
      {
         absoluteEndpointBuilder.append(path);
      }
      else
      {
         absoluteEndpointBuilder.append("/");
         absoluteEndpointBuilder.append(path);
      }
      return absoluteEndpointBuilder.toString();
   }

   /**
    * Same lazy caching as getPublishUri, but it uses the de-registration path.
    */
   protected String getUnpublishUri()
   {
      if (unpublishUri == null)
      {
         String baseURI = serviceRegistryModel.getEndpointURI();
         String path = serviceRegistryModel.getDeRegistrationInfo().getPath();
         unpublishUri = formProperURL(baseURI, path);
      }
      return unpublishUri;
   }

   /**
    * Configures the endpoint from the model, sends the message and returns the response body as a
    * string; returns null without sending when endpoint or transport manager is null, and null
    * when no response content came back.
    */
   public String validateAndSendRequest(RestMessageContext restMessageContext,
                                        BaseEndpoint endpoint,
                                        ITransportManager transportManager)
      throws Exception
   {
      if (endpoint != null && transportManager != null)
      {
         // The model holds seconds; zero or less falls back to 30000 ms, while e.g. 10 becomes
         // 10000 ms.
         if (serviceRegistryModel.getConnectionTimeout() <= 0)
         {
            endpoint.setConnectTimeoutDuration(30000);
         }
         else
         {
            // timeout value is in seconds and needs to be converted in millis
            endpoint.setConnectTimeoutDuration((serviceRegistryModel.getConnectionTimeout()) * 1000);
         }
         // The read timeout lives on a fresh EndpointDefinition that replaces whatever definition
         // the endpoint had, with the same 30000 ms default for values of zero or less.
         if (serviceRegistryModel.getReadTimeout() <= 0)
         {
            EndpointDefinition endpointDefinition = new EndpointDefinition();
            endpointDefinition.setTimeoutDuration(30000L);
            endpoint.setDefinition(endpointDefinition);
         }
         else
         {
            // timeout value is in seconds and needs to be converted in millis
            EndpointDefinition endpointDefinition = new EndpointDefinition();
            endpointDefinition.setTimeoutDuration((serviceRegistryModel.getReadTimeout()) * 1000);
            endpoint.setDefinition(endpointDefinition);
         }
         String endpointUri = serviceRegistryModel.getEndpointURI();
         String transport = "";
         if (endpointUri != null && endpointUri.indexOf("://") != -1)
         {
            transport = endpointUri.substring(0, endpointUri.indexOf("://"));
         }
         else
         {
            BaseUtils.throwDowntimeException(restMessageContext, LOG_RES);
         }

         endpoint.setTransport(transport.toLowerCase());

         String keyStoreAlias = serviceRegistryModel.getKeystoreAlias();
         String keyAlias = serviceRegistryModel.getKeyAlias();

         // A client SSL config is attached only when both the keystore alias and the key alias are
         // non-empty.
         if (keyStoreAlias != null && !keyStoreAlias.isEmpty() && keyAlias != null && !keyAlias.isEmpty())
         {
            SSLConfig sslConfig = new SSLConfig(keyStoreAlias, keyAlias);
            endpoint.setSslConfig(sslConfig);
         }

         APIGatewayTransport apiGatewayTransport = transportManager.getTransportMap().get(transport.toLowerCase());
         // Content-Type is put after the registry headers, so it replaces a custom header spelled
         // exactly "Content-Type".
         Map<String, String> headers = formHeaders();
         String contentType = restMessageContext.getContentType();
         if (contentType != null && !contentType.isEmpty())
         {
            headers.put("Content-Type", contentType);
         }
         // The transport takes its outgoing headers from this message property.
         restMessageContext.setProperty("TRANSPORT_HEADERS", headers);

         LOG_RES.logger().debugString(() -> "Service Registry Endpoint : " + endpoint.getEndpoint(restMessageContext));
         try
         {
            // The transport writes the HTTP status and any response into restMessageContext, which
            // the callers read after this method returns.
            apiGatewayTransport.send(restMessageContext, endpoint);
         }
         catch (Exception e)
         {
            // Send failures are counted in the registry error metric and then rethrown unchanged
            // to the caller.
            ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.SERVICE_REGISTRY);
            throw e;
         }
         if (restMessageContext.getResponseContent() == null)
         {
            return null;
         }
         return restMessageContext.getResponseContent().getAsString();
      }
      return null;
   }

   /**
    * Starts from a JSON Accept header that custom headers may override, skips entries whose key or
    * value is null or empty, and adds Basic authentication only when both username and password
    * are non-empty.
    */
   public Map<String, String> formHeaders() throws Exception
   {
      Map<String, String> headers = new HashMap<>();

      headers.put("Accept", "application/json");
      for (Map.Entry<String, String> entry : serviceRegistryModel.getCustomHeaders().entrySet())
      {
         String key = entry.getKey();
         String value = entry.getValue();
         if (null != key && !key.isEmpty() && null != value && !value.isEmpty())
         {
            headers.put(key, value);
         }
      }

      String basicAuthUserName = serviceRegistryModel.getUsername();//Basic Authentication UserName
      String password = serviceRegistryModel.getPassword();//Basic Authentication password
      if (basicAuthUserName != null && !basicAuthUserName.isEmpty() && password != null && !password.isEmpty())
      {
         // The stored password is Base64 decoded, joined as "user:password" and encoded again as
         // UTF-8 Base64 behind the "Basic " prefix.
         password = new String(Base64.decode(password), "UTF-8");//stored password is Base64 encoded
         StringBuilder authHeaderValue = new StringBuilder();
         authHeaderValue.append(basicAuthUserName);
         authHeaderValue.append(":").append(password);

         headers.put("Authorization", "Basic " + Base64.encode(authHeaderValue.toString().getBytes("UTF-8")));
      }

      return headers;
   }
   
   /**
    * Prefers the display name set on the API definition; when it is null or empty, it derives one
    * such as "Pet Store" with version "1.0" giving "Pet_Store_1.0".
    */
   protected String getServiceRegistryDisplayName(GatewayAPI api)
   {
      String apiName = api.getApiName();
      String apiVersion = api.getApiVersion();
      String serviceRegistryDisplayName = api.getApiDefinition().getServiceRegistryDisplayName();
      
      return serviceRegistryDisplayName != null && !serviceRegistryDisplayName.isEmpty() ? serviceRegistryDisplayName :
                getServiceRegistryDisplayName(apiName, apiVersion);
   }
   
   private String getServiceRegistryDisplayName(String apiName, String apiVersion)
   {
      // Only literal space characters are replaced; tabs and other whitespace stay as they are.
      String modifiedName = apiName.replaceAll(" ", "_");
      return modifiedName + "_" + apiVersion;
   }
   
   /**
    * Registers each endpoint and stops at the first failure, returning its reason; endpoints
    * already registered earlier in the same call stay registered. With isActivate only SUSPENDED
    * endpoints are sent again.
    */
   @Override
   public ServiceRegistryPublishResponse registerService(GatewayAPI api, ServiceRegistryPublishInfo serviceRegistryPublishInfo, boolean isActivate)
   {
      ServiceRegistryPublishResponse response = new ServiceRegistryPublishResponse(serviceRegistryPublishInfo);
      response.setServiceRegistryName(serviceRegistryModel.getName());
      try
      {
         Set<Endpoints> gatewayEndpoints = serviceRegistryPublishInfo.getGatewayEndpoints();
         for (Endpoints endpoint : gatewayEndpoints)
         {
            // check if the call is for re-activation
            if (isActivate && endpoint.getStatus() != ServiceRegistryPublishInfo.PublishStatus.SUSPENDED)
            {
               continue;
            }

            String failureReason = registerEndpoint(api, endpoint);
            if (failureReason != null)
            {
               response.setSuccess(false);
               response.setDescription(LOG_RES.getLocalizedMessage("0007.0035"));
               response.setFailureReason(failureReason);
               return response;
            }
            // In a normal publish the overall info is marked PUBLISHED after the first successful
            // endpoint, so a later failure still leaves it PUBLISHED.
            if (!isActivate)
            {
               serviceRegistryPublishInfo.setStatus(ServiceRegistryPublishInfo.PublishStatus.PUBLISHED);
            }
            response.setStatus(ServiceRegistryPublishInfo.PublishStatus.PUBLISHED);
         }
      }
      catch (Exception e)
      {
         // Any exception, including rethrown transport errors, is turned into a failure response
         // instead of propagating to the caller.
         response.setSuccess(false);
         response.setDescription(LOG_RES.getLocalizedMessage("0007.0035"));
         String reason = LOG_RES.getLocalizedMessage("0001.0162", new Object[]{api.getApiName(), serviceRegistryModel.getName(), e.getMessage()});
         LOG_RES.logger().info("0001.0162", new Object[]{api.getApiName(), serviceRegistryModel.getName(), e.getMessage()});
         response.setFailureReason(reason);
         return response;
      }

      // Reached when no endpoint failed; an empty endpoint set also ends here and counts as
      // success.
      serviceRegistryPublishInfo.setStatus(ServiceRegistryPublishInfo.PublishStatus.PUBLISHED);
      response.setSuccess(true);
      response.setDescription(LOG_RES.getLocalizedMessage("0007.0034"));
      return response;
   }

   /**
    * Unregisters each endpoint that is currently registered; an empty endpoint set is a failure.
    * With isDeactivate endpoints end SUSPENDED, otherwise NEW, and the first failure returns at
    * once.
    */
   @Override
   public ServiceRegistryUnpublishResponse unRegisterService(GatewayAPI api, ServiceRegistryPublishInfo serviceRegistryPublishInfo,
                                          boolean isDeactivate)
   {
      ServiceRegistryUnpublishResponse response = new ServiceRegistryUnpublishResponse();
      response.setServiceRegistryId(serviceRegistryPublishInfo.getServiceRegistryId());
      response.setServiceRegistryName(serviceRegistryModel.getName());
      try
      {
         Set<Endpoints> gatewayEndpoints = serviceRegistryPublishInfo.getGatewayEndpoints();

         if (gatewayEndpoints.isEmpty())
         {
            response.setSuccess(false);
            response.setDescription(LOG_RES.getLocalizedMessage("0007.0031"));
            String reason = LOG_RES.getLocalizedMessage("0001.0163", new Object[]{api.getApiName(), serviceRegistryModel.getName()});
            LOG_RES.logger().info("0001.0163", new Object[]{api.getApiName(), serviceRegistryModel.getName()});
            response.setFailureReason(reason);
            return response;
         }

         for (Endpoints endpoint : gatewayEndpoints)
         {
            // SUSPENDED and NEW endpoints are not registered at the registry, so no
            // de-registration request is sent for them.
            if (ServiceRegistryPublishInfo.PublishStatus.SUSPENDED == endpoint.getStatus())
            {
               continue;
            }
            if (ServiceRegistryPublishInfo.PublishStatus.NEW == endpoint.getStatus())
            {
               continue;
            }
            String failureReason = deregisterEndpoint(api, endpoint);
            if (failureReason != null)
            {
               response.setSuccess(false);
               response.setDescription(LOG_RES.getLocalizedMessage("0007.0041"));
               response.setFailureReason(failureReason);
               return response;
            }
            // Replaces the SUSPENDED status that deregisterEndpoint has just set, which is what
            // lets a full unpublish leave the endpoint NEW.
            endpoint.setStatus(isDeactivate ? ServiceRegistryPublishInfo.PublishStatus.SUSPENDED : ServiceRegistryPublishInfo.PublishStatus.NEW);
            if (isDeactivate)
            {
               serviceRegistryPublishInfo.setStatus(ServiceRegistryPublishInfo.PublishStatus.SUSPENDED);
            }
         }
      }
      catch (Exception e)
      {
         response.setSuccess(false);
         response.setDescription(LOG_RES.getLocalizedMessage("0007.0041"));
         String reason = LOG_RES.getLocalizedMessage("0001.0165", new Object[]{api.getApiName(),
                  serviceRegistryModel.getName(),
                  e.getMessage()});
         LOG_RES.logger().info("0001.0165", new Object[]{api.getApiName(), serviceRegistryModel.getName(), e.getMessage()});
         response.setFailureReason(reason);
         return response;
      }

      // Final overall status, matching the per-endpoint status chosen in the loop.
      serviceRegistryPublishInfo.setStatus(isDeactivate ? ServiceRegistryPublishInfo.PublishStatus.SUSPENDED : ServiceRegistryPublishInfo.PublishStatus.NEW);
      response.setDescription(LOG_RES.getLocalizedMessage("0007.0036"));
      response.setSuccess(true);
      return response;
   }

   /**
    * Returns null on success or a localized failure reason for an HTTP 4xx or 5xx reply; other
    * exceptions propagate. The payload is stored on the endpoint so that deregisterEndpoint can
    * later work out its path parameter.
    */
   @Override
   public String registerEndpoint(GatewayAPI api, Endpoints endpoint)
      throws Exception
   {
      String publishBasePath = getPublishUri();
      ServiceRegistryPublishPayload serviceRegistryPublishPayload = constructServiceRegistryPublishPayload(api, endpoint);
      String payload = getPayload(serviceRegistryPublishPayload);
      String publishPathParam = getPublishPathParam(serviceRegistryPublishPayload);

      String url = publishBasePath.replaceAll("\\{.*\\}", Matcher.quoteReplacement(publishPathParam));
      BaseEndpoint baseEndpoint = new DelegatorEndpoint();
      baseEndpoint.getAliasValuesMap().put(url, url);
      baseEndpoint.setHttpMethod(serviceRegistryModel.getRegistrationInfo().getHttpMethod());

      RestMessageContext restMessageContext = new RestMessageContext();
      IContentFactory contentFactory = (IContentFactory) ConfigProvider.getInstance().getBeanProvider().getBean("contentFactory");

      // The content is created empty and then filled from the serialized payload string.
      IContent content = contentFactory.createContent("application/json", "".getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
      content.convertFromString(payload);
      restMessageContext.setContentType("application/json");
      restMessageContext.setRequestContent(content);

      validateAndSendRequest(restMessageContext, baseEndpoint, getTransportManager());

      int statusCode = (Integer) restMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
      // Only statuses from 400 to 599 count as failure, so a 3xx reply is treated as success.
      if (statusCode >= 400 && statusCode < 600)
      {
         String statusMessage = (String) restMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
         if (statusMessage == null)
         {
            // Falls back to the standard reason phrase, e.g. 503 gives "Service Unavailable".
            statusMessage = HttpStatus.getStatusText(statusCode);
         }
         String errorMessage = (String) restMessageContext.getProperty("ERROR_MESSAGE");

         String reason = LOG_RES.getLocalizedMessage("0001.0161", new Object[]{api.getApiName(), serviceRegistryModel.getName(),
                  statusCode, statusMessage, errorMessage});
         LOG_RES.logger().info("0001.0161", new Object[]{api.getApiName(), serviceRegistryModel.getName(), statusCode, statusMessage, errorMessage});

         return reason;
      }
      // Payload and PUBLISHED status are recorded only after a non-error reply.
      endpoint.setServiceRegistryPublishPayload(serviceRegistryPublishPayload);
      endpoint.setStatus(ServiceRegistryPublishInfo.PublishStatus.PUBLISHED);
      return null;
   }

   /**
    * Subclass hook returning the value that replaces the "{...}" placeholder in the publish URI.
    */
   protected abstract String getPublishPathParam(ServiceRegistryPublishPayload serviceRegistryPublishPayload);

   /**
    * Subclass hook that serializes the payload into the JSON body sent on publish.
    */
   protected abstract String getPayload(ServiceRegistryPublishPayload serviceRegistryPublishPayload) throws JsonProcessingException;

   /**
    * Uses the payload saved during registration; when no path parameter can be derived from it, a
    * failure reason is returned and no request is sent. The request body is empty and no
    * Content-Type is set, so formHeaders' headers go out without one.
    */
   @Override
   public String deregisterEndpoint(GatewayAPI api, Endpoints endpoint)
      throws Exception
   {
      ServiceRegistryPublishPayload serviceRegistryPublishPayload = endpoint.getServiceRegistryPublishPayload();
      String unpublishPathParam = getUnpublishPathParam(serviceRegistryPublishPayload);


      if (unpublishPathParam == null)
      {
         String reason = LOG_RES.getLocalizedMessage("0001.0166", new Object[]{api.getApiName(), serviceRegistryModel.getName()});
         LOG_RES.logger().info("0001.0166", new Object[]{api.getApiName(), serviceRegistryModel.getName()});
         return reason;
      }

      String unpublishBasePath = getUnpublishUri();
      String unpublishUrl = unpublishBasePath.replaceAll("\\{.*\\}", Matcher.quoteReplacement(unpublishPathParam));

      BaseEndpoint baseEndpoint = new DelegatorEndpoint();
      baseEndpoint.getAliasValuesMap().put(unpublishUrl, unpublishUrl);
      baseEndpoint.setHttpMethod(serviceRegistryModel.getDeRegistrationInfo().getHttpMethod());


      RestMessageContext restMessageContext = new RestMessageContext();
      IContentFactory contentFactory = (IContentFactory) ConfigProvider.getInstance().getBeanProvider().getBean("contentFactory");
      IContent content = contentFactory.createContent("application/json", "".getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
      restMessageContext.setRequestContent(content);

      validateAndSendRequest(restMessageContext, baseEndpoint, getTransportManager());

      int statusCode = (Integer) restMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
      // Same failure rule as registration: a 4xx or 5xx status yields a localized reason instead
      // of an exception.
      if (statusCode >= 400 && statusCode < 600)
      {
         String statusMessage = (String) restMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
         if (statusMessage == null)
         {
            statusMessage = HttpStatus.getStatusText(statusCode);
         }
         String errorMessage = (String) restMessageContext.getProperty("ERROR_MESSAGE");
         String reason = LOG_RES.getLocalizedMessage("0001.0164", new Object[]{api.getApiName(), serviceRegistryModel.getName(),
                  statusCode, statusMessage, errorMessage});
         LOG_RES.logger().info("0001.0164", new Object[]{api.getApiName(), serviceRegistryModel.getName(), statusCode, statusMessage, errorMessage});

         return reason;
      }
      // unRegisterService overwrites this status with SUSPENDED or NEW depending on isDeactivate.
      endpoint.setStatus(ServiceRegistryPublishInfo.PublishStatus.SUSPENDED);
      return null;
   }

   /**
    * Subclass hook giving the unpublish placeholder value; returning null makes deregisterEndpoint
    * fail without contacting the registry.
    */
   protected abstract String getUnpublishPathParam(ServiceRegistryPublishPayload serviceRegistryPublishPayload);

   protected String[] splitHostnamePort(String basePath)
   {
      String[] splitProtocol = basePath.split("//");
      String[] split = splitProtocol[1].split("/");
      return split[0].split(":");
   }

   protected String constructServiceIdForEndpoint(String serviceRegistryDisplayName, String address, int port)
   {
      return serviceRegistryDisplayName + "_" + address + "_" + port;
   }

   /**
    * Subclass hook building the payload that registerEndpoint both sends and stores on the
    * endpoint.
    */
   protected abstract ServiceRegistryPublishPayload constructServiceRegistryPublishPayload(GatewayAPI api,
                                                                                           Endpoints endpoint)
      throws Exception;
}
