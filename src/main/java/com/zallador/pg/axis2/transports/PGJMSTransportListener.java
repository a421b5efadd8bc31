/*
 * Takes over the Axis2 "jms" transport by stopping the system receiver in init and registering a
 * fresh "jms" transport description whose receiver is this listener. The replaced description is
 * remembered so that stop can re-register it; if none existed, stop removes the "jms" entry
 * instead. stop acts only once, and does nothing except mark itself stopped while the server is
 * shutting down. For endpoint references, services carrying the "transport.jms.entry.isalias"
 * parameter are resolved through that alias; all others use the parent's lookup.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.wss.JMSTransportListener;

import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.ListenerManager;
import org.apache.axis2.transport.TransportListener;

public class PGJMSTransportListener extends JMSTransportListener {

  protected static final PGLoggingResources LOG_RES =
      new PGLoggingResources(
          PGJMSTransportListener.class,
          PGLoggingResources.LoggingFacility.CORE_RUNTIME);

  /**
   * The "jms" description present before init, or null if there was none. Its presence decides
   * whether stop restores the system's description or removes "jms" altogether.
   */
  protected TransportInDescription systemJMSListener;
  /**
   * Guarded by the synchronized stop; once set, later stop calls return immediately.
   */
  private boolean isStopped;

  @Override
  public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {

    // A null or empty service name yields null rather than an empty array.
    if (null == serviceName || serviceName.length() < 1) return null;

    // Handle if WS provider
    PGConfiguration config = getConfig();
    if (config != null) {
      AxisService aService = config.getAxisConfiguration().getService(serviceName);
      if (aService != null) {
        // The presence of this parameter alone selects the alias path, and its value is passed on
        // as the alias string.
        Parameter wsProviderAlias = aService.getParameter("transport.jms.entry.isalias");
        if (wsProviderAlias != null) {
          return getEPRsBasedOnWsEndpoint(serviceName, (String) wsProviderAlias.getValue());
        }
      }
    }

    return super.getEPRsForService(serviceName, ip);
  }

  /**
   * init must run before stop; otherwise systemJMSListener is still null and stop removes the
   * "jms" transport instead of restoring it.
   */
  public void init() {
    IConfigurationContextSupplier configCtxSupplier =
        (IConfigurationContextSupplier)
            ConfigUtil.getInstance().getBean("configurationcontextsupplier");
    if (configCtxSupplier != null) {
      ConfigurationContext cCfx = configCtxSupplier.getConfigurationContext();
      if (cCfx != null) {
        AxisConfiguration axisCfg = cCfx.getAxisConfiguration();
        if (axisCfg != null) {
          systemJMSListener = axisCfg.getTransportIn("jms");

          if (systemJMSListener != null) {
            TransportListener receiver = systemJMSListener.getReceiver();
            if (receiver != null) {
              LOG_RES.logger().debug("0050.0079", "jms");
              try {
                receiver.stop();
              } catch (AxisFault e) {
                // A failure to stop the old receiver is only logged, and this listener is still
                // registered below.
                LOG_RES
                    .logger()
                    .error(
                        "0050.0078",
                        new Object[] {"jms", e.getMessage()});
              }
            }
          }
        }

        ListenerManager listenerManager = cCfx.getListenerManager();
        if (listenerManager != null) {
          TransportInDescription transportInDescription =
              new TransportInDescription("jms");
          transportInDescription.setReceiver(this);

          try {
            listenerManager.addListener(transportInDescription, false);
            LOG_RES.logger().debug("0050.0080", "jms");
          } catch (AxisFault e) {
            LOG_RES.logger().fatal("0050.0077", e);
          }
        }
      }
    }
  }

  @Override
  public synchronized void stop() throws AxisFault {
    if (isStopped) return;

    // During server shutdown nothing is re-registered or removed, but the listener is still marked
    // stopped.
    if (!Server.isShuttingDown()) {
      // re-register system's JMS TransportIn
      IConfigurationContextSupplier configCtxSupplier =
          (IConfigurationContextSupplier)
              ConfigUtil.getInstance().getBean("configurationcontextsupplier");
      if (configCtxSupplier != null) {
        ConfigurationContext cCfx = configCtxSupplier.getConfigurationContext();
        if (cCfx != null) {
          ListenerManager listenerManager = cCfx.getListenerManager();
          if (listenerManager != null) {
            if (systemJMSListener != null) {
              LOG_RES.logger().debug("0050.0081", "jms");
              listenerManager.addListener(systemJMSListener, true);
            } else {
              AxisConfiguration axisCfg = cCfx.getAxisConfiguration();
              if (axisCfg != null) {
                HashMap transportsIn = axisCfg.getTransportsIn();
                if (transportsIn != null) {
                  transportsIn.remove("jms");
                  LOG_RES.logger().debug("0050.0082", "jms");
                }
              }
            }
          }
        }
      }
    }

    isStopped = true;
  }

  public PGConfiguration getConfig() {
    return (PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
  }
}
