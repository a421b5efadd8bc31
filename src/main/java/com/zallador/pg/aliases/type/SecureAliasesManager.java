/*
 * Keeps secure aliases in memory, keyed by name, and keeps each alias's secret in step with a
 * password manager. When an alias is added, a secret it carries is written to the password
 * manager, and an alias without one has its secret filled in from the password manager. Removing
 * an alias also removes its stored password. replaceTemplates turns an alias's Kerberos or plain
 * credentials into outbound-credential updaters and sends them with the service, in one event, to
 * the update manager bean from configuration.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.aliases.securealias.Credentials;
import com.zallador.pg.aliases.securealias.KerberosCredentials;
import com.zallador.pg.aliases.securealias.SecureAlias;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.integration.deployment.aliases.SecureAliasDeploymentManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.update.KerberosOutboundCredentialsUpdater;
import com.zallador.pg.update.OutboundCredentialsUpdater;
import com.zallador.pg.update.PGUpdateManager;
import com.zallador.pg.update.UpdateEvent;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class SecureAliasesManager implements AliasesTypeManager {
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
      SecureAliasesManager.class, PGLoggingResources.LoggingFacility.CORE);
  public static final String DEFAULT_NAME = "secureAliasesManager";

  private static final String ALIAS_TYPE_NAME = "secureAlias";
  private static SecureAliasesManager me_;
  /**
   * Injected through setPassman; addAlias and removeAlias call it, so it has to be set before
   * aliases are added or removed.
   */
  private IPasswordManager passman;
  /**
   * Keyed by alias name and created in the constructor, so it is never null here.
   */
  Map<String, SecureAlias> allSecureAliases;
  SecureAliasDeploymentManager deploymentHandler = null;
  SecureAliasDeploymentManager clusteredDeploymentHandler = null;
  private static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(SecureAlias.class);

  protected SecureAliasesManager() {
    allSecureAliases = new HashMap<String, SecureAlias>();
  }

  /**
   * Returns the shared instance, creating it on first use.
   */
  public static synchronized SecureAliasesManager getInstance() {
    if (me_ == null) {
      me_ = new SecureAliasesManager();
    }
    return me_;
  }

  @Override
  public boolean checkType(Object o) {
    return o instanceof SecureAlias;
  }

  @Override
  public void addToHolder(AbstractAlias alias, AliasesHolder holder) {
    SecureAlias myFavAlias = (SecureAlias) alias;
    holder.getSecureAlias().add(myFavAlias);
  }
  
  @Override
  public synchronized void loadAllAliases(final AliasesHolder holder) {
    int startCount = 0;
    Collection<SecureAlias> aliasesFromFile = holder.getSecureAlias();
    // A holder with no secure-alias collection is skipped, and a count of zero is logged.
    if (aliasesFromFile != null) {
      for (final SecureAlias secureAlias : aliasesFromFile) {
        addAlias(secureAlias);
        startCount++;
      }
    }
    LOG_RES.logger().debug("0010.0812", new Object[] { Integer.valueOf(startCount) });
  }

  
  @Override
  public synchronized void storeAllAliases(AliasesHolder holder) {
    holder.setSecureAliases(this.getAllSecureAlias());
  }
  
  @Override
  public synchronized AbstractAlias getAlias(String name) {
    return allSecureAliases.get(name);
  }
  
  @Override
  public synchronized void addAlias(AbstractAlias alias) {
    // Returns before the cast and before any password-manager call, so a null alias has no effect.
    if (alias == null) {
      return;
    }
    final SecureAlias myRecognizedAliases = (SecureAlias) alias;
    final String secureString = myRecognizedAliases.getSecureString();
    // The direction depends on the alias: one named "db" that carries a secret overwrites the
    // stored password for "db", while one with a null secret is filled from the stored password
    // for "db".
    if (secureString != null) {
      try {
        passman.storePassword(myRecognizedAliases.getName(), secureString);
      } catch (Exception e) {
        // Failures are logged and not rethrown, so the alias is still registered.
        LOG_RES.logger().error("0010.0815", new Object[] { alias.getName(), e.getMessage() });
      }
    } else {
      try {
        final String ssFromPassman = passman.retrievePassword(myRecognizedAliases.getName());
        myRecognizedAliases.setSecureString(ssFromPassman);
      } catch (Exception e) {
        LOG_RES.logger().error("0010.0814", new Object[] { alias.getName(), e.getMessage() });
      }
    }
    // The alias is still stored below even with no secret; the error log is the only signal.
    if (myRecognizedAliases.getSecureString() == null) {
      LOG_RES.logger().error("0010.0816", new Object[] { alias.getName() });
    }
    // Put last, so an alias with the same name is replaced only after its password has been
    // handled.
    allSecureAliases.put(myRecognizedAliases.getName(), myRecognizedAliases);
  }
  
  
  @Override
  public void replaceTemplates(DefaultService service, String name) {
    final PGUpdateManager updateMgr = (PGUpdateManager) ConfigUtil.getInstance().getBean("pgUpdateManager");
    final SecureAlias alias = (SecureAlias) this.getAlias(name);
    if (alias != null) {
      final UpdateEvent evt = new UpdateEvent();
      // Kerberos credentials take precedence: when they are present, any plain credentials and the
      // auth type are not used.
      if (alias.getKerberosCredentials() != null) {
        KerberosCredentials kerbCredentials = alias.getKerberosCredentials();
        final KerberosOutboundCredentialsUpdater updaterBean = new KerberosOutboundCredentialsUpdater();
        updaterBean.setAliasName(name);
        updaterBean.setClientPrincipal(kerbCredentials.getClientPrincipal());
        updaterBean.setServicePrincipal(kerbCredentials.getServicePrincipal());
        updaterBean.setServicePrincipalNameForm(kerbCredentials.getServicePrincipalNameForm());

        // In the Kerberos case, the outbound updater reuses the client principal as its username,
        // together with the service principal and its name form.
        final OutboundCredentialsUpdater outboundCredUpdater = new OutboundCredentialsUpdater();
        outboundCredUpdater.setUsername(kerbCredentials.getClientPrincipal());
        outboundCredUpdater.setServicePrincipalName(kerbCredentials.getServicePrincipal());
        outboundCredUpdater.setServicePrincipalNameForm(kerbCredentials.getServicePrincipalNameForm());
        evt.addUpdaters(updaterBean);
        evt.addUpdaters(outboundCredUpdater);
      } else {
        final OutboundCredentialsUpdater updaterBean = new OutboundCredentialsUpdater();
        updaterBean.setType(alias.getAuthType());
        // Without credentials, the updater carries only the auth type, with no username or domain.
        if (alias.getCredentials() != null) {
          final Credentials credentials = alias.getCredentials();
          updaterBean.setUsername(credentials.getUsername());
          updaterBean.setDomain(credentials.getDomain());
        }
        evt.addUpdaters(updaterBean);
      }
      // Neither branch passes the secret itself into the event.
      evt.addService(service);
      updateMgr.update(evt);
    }
  }
  
  @Override
  public AliasDeploymentManager getDeploymentHandler(boolean isClustered) {
    if (isClustered) {
      return clusteredDeploymentHandler;
    } else {
      return deploymentHandler;
    }
  }
  
  @Override
  public Collection getAllAliasesForType() {
    // Returns the same read-only view as getAllSecureAlias, typed as a raw Collection.
    return getAllSecureAlias();
  }
  
  @Override
  public AliasTypes getAliasType() {
    return AliasTypes.SECURE_ALIAS;
  }

  @Override
  public synchronized void removeAlias(String name) {
    try {
    // The stored password is removed before the map entry.
    passman.removePassword(name); 
    } catch (Exception e) {
      // the alias is removed even if its stored password could not be
    }
    allSecureAliases.remove(name);
    
  }
  
  /**
   * Read-only view backed by the map; storeAllAliases hands this view to the holder.
   */
  public Collection<SecureAlias> getAllSecureAlias() {
    return Collections.unmodifiableCollection(allSecureAliases.values());
  }


  public void setPassman(IPasswordManager passman) {
    this.passman = passman;
  }

  public void setDeploymentHandler(SecureAliasDeploymentManager mgr) {
    deploymentHandler = mgr;
  }

  public void setClusteredDeploymentHandler(SecureAliasDeploymentManager mgr) {
    clusteredDeploymentHandler = mgr;
  }

  /**
   * Clears the map only; passwords already held by the password manager are left in place.
   */
  public void clean() {
    allSecureAliases.clear();
  }
  
  
  @Override
  public void preReplaceTemplates(String aliasName) {
  }
  
  @Override
  public Class getAliasClass() {
    return SecureAlias.class;
  }
  
  @Override
  public boolean checkType(Document doc) {
    // Only the first child's node name is compared, so a comment or processing instruction ahead
    // of the root element makes this return false.
    String localName = doc.getFirstChild().getNodeName();
    if ("secureAlias".equals(localName)) {
      return true;
    }
    return false;
  }
  @Override
  public JAXBContextHelper getJAXBContextHelper() {
    return JAXB_HELPER;
  }


}
