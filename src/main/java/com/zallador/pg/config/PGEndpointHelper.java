/*
 * Calculates the endpoint addresses of an Axis2 service by asking transport listeners for the EPRs
 * of its relative path. The public entry point resolves the host IP once and passes it to the
 * private worker; a SocketException there yields an empty array. The worker builds the path from
 * the service name, the optional "pg.vs.url" parameter and the version. It queries every
 * configured inbound transport when the service enables all transports, and otherwise only the
 * transports the service exposes. Listener faults are logged per transport, and collection
 * continues with the next one.
 */
package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.util.Utils;

/**
 * Helper class to calculate the endpoints of services 
 */
public class PGEndpointHelper {

  protected static final PGLoggingResources LOG_RES = 
      new PGLoggingResources(PGEndpointHelper.class, 
          PGLoggingResources.LoggingFacility.CORE_RUNTIME);
  
  protected static final WmJournalLogger logger = LOG_RES.logger(); 
  
  /**
   * Gets endpoints of service
   * @param service
   * @return A string array with the endpoints
   */
  public static String[] calculateEPRs(AxisService service) {
    String requestIP;
    try {
      requestIP = Utils.getIpAddress(service.getAxisConfiguration());
      return calculateEPRs(requestIP, service);
    } catch (SocketException e) {
      // An unresolvable IP gives an empty array; PGConfiguration then falls back to its
      // listener-manager lookup.
      return new String[0];
    }

  }

  /**
   * Calculates the endpoints/EPRs of a given service and IP by asking the
   * transport listeners of the service's transports via
   * {@link TransportListener#getEPRsForService(String, String)}.
   *
   * @param requestIP
   *          The IP address
   * @param service
   *          The Axis2 service
   * @return The EPR references as a string array
   */
  private static String[] calculateEPRs(String requestIP, AxisService service) {

    String serviceName = VersioningUtils.getServiceName(service);
    // Optional prefix; when absent the path starts with the bare service name.
    String invokeURL = (String) service.getParameterValue("pg.vs.url");
    String versionInfo = VersioningUtils.getServiceVersion(service);

    AxisConfiguration axisConfig = service.getAxisConfiguration();
    if (axisConfig == null) {
      // no operation
      return null;
    }

    ArrayList<String> eprList = new ArrayList<String>();

    if (service.isEnableAllTransports()) {
      
      Iterator<TransportInDescription> transports = axisConfig.getTransportsIn().values().iterator();

      while (transports.hasNext()) {
        TransportInDescription transportIn = transports.next();
        TransportListener listener = transportIn.getReceiver();
        if (listener != null) {
          try {
            // Path assembly example: invoke URL "ws", name "Orders" and version "2" produce
            // "ws/Orders/2"; with no invoke URL or version those segments are simply omitted.
            String endpoint = serviceName;
            if (invokeURL != null) {
              // add optional invokeUrl
              endpoint = invokeURL + "/" + endpoint;
            }
            if (versionInfo != null) {
              endpoint = endpoint + "/" + versionInfo;
            }
            // Only this branch strips a leading slash, so an invoke URL beginning with "/" reaches
            // the listener unchanged in the exposed-transports branch.
            endpoint = VersioningUtils.removeLeadingSlash(endpoint);
            EndpointReference[] eprsForService = listener.getEPRsForService(endpoint, requestIP);            
            if (eprsForService != null) {
              for (int i = 0; i < eprsForService.length; i++) {
                EndpointReference endpointReference = eprsForService[i];
                if (endpointReference != null) {
                  String address = endpointReference.getAddress();
                  if (address != null) {
                    eprList.add(address);
                  }
                }
              }
            }
          } catch (AxisFault axisFault) {
            // A fault on one transport is logged and the loop moves on to the remaining
            // transports.
            logger.error("0050.0212", new Object[] {serviceName, axisFault.getMessage()}, axisFault);
          }
        }
      }
    } else {
      List<String> trs = service.getExposedTransports();
      for (int i = 0; i < trs.size(); i++) {
        String trsName = trs.get(i);
        TransportInDescription transportIn = axisConfig.getTransportIn(trsName);
        if (transportIn != null) {
          TransportListener listener = transportIn.getReceiver();
          String endpoint = serviceName;
          if (invokeURL != null) {
            // add optional invokeUrl
            endpoint = invokeURL + "/" + endpoint;
          }
          if (versionInfo != null) {
            endpoint = endpoint + "/" + versionInfo;
          }
          if (listener != null) {
            try {
              EndpointReference[] eprsForService = listener.getEPRsForService(endpoint, requestIP);
              if (eprsForService != null) {
                for (int j = 0; j < eprsForService.length; j++) {
                  EndpointReference endpointReference = eprsForService[j];
                  if (endpointReference != null) {
                    String address = endpointReference.getAddress();
                    if (address != null && address.startsWith(trsName)) {
                      eprList.add(address);
                    } else {
                      // addresses not matching the transport are logged and left out
                      logger.error("0050.0688", new Object[] {serviceName, trsName});
                    }
                  }
                }
              }
            } catch (AxisFault axisFault) {
              logger.error("0050.0212", new Object[] {serviceName, axisFault.getMessage()}, axisFault);
            }
          }
        }
      }
    }
    
    String[] eprs = eprList.toArray(new String[eprList.size()]);

    return eprs;
  }
}
