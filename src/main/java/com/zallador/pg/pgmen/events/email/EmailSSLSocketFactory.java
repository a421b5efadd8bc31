/*
 * SSL socket factory whose constructor builds a TLS context from the gateway's key store and trust
 * store, both found through the keystore bean, and then forwards every socket and cipher suite
 * call to the resulting wrapped factory. Construction first validates handles, files and
 * passwords, then loads both stores and wraps each X509 trust manager in TrustManagerDecorator. It
 * logs certificate details when debug logging is on, and errors raised during construction surface
 * as PgMenException.
 */
package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.security.IKeystoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory built from the configured key store and trust store.
 */
public class EmailSSLSocketFactory extends SSLSocketFactory
{
  protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(EmailSSLSocketFactory.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

  
  /** Wrapped factory */
  private SSLSocketFactory _factory = null;
  
  
  public EmailSSLSocketFactory()
  {
    String keystoreAlias = null;
    String truststoreAlias = null;
    
    KeyStore keystore = null;
    KeyStore truststore = null;
    
    TrustManager[] trustMgrs = null;
    
    char[] pwChars;
    TrustManagerFactory trustManagerFactory = null;
    List<X509Certificate> trustCerts = new ArrayList<X509Certificate>();
    InputStream keystoreStream = null;
    InputStream truststoreStream = null;
    
    try
    {
      // Each installed security provider is logged at debug level with its index, name and info.
      Provider [] providers = Security.getProviders();
      int sz = (providers == null) ? 0 : providers.length;
      Provider provider = null;
      for(int idx=0; idx < sz; idx++)
      {
        provider = providers[idx];
        LOG_RES.logger().debug("0205.0385", idx, provider.getName(), provider.getInfo());
      }
      // Both factories and both key stores use the platform default algorithm and key store type,
      // so the store files must be in that default format.
      String trustAlg = TrustManagerFactory.getDefaultAlgorithm();
      String keyAlg = KeyManagerFactory.getDefaultAlgorithm();

      trustManagerFactory = TrustManagerFactory.getInstance(trustAlg);
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyAlg);

      String defaultType = KeyStore.getDefaultType();
      
      keystore = KeyStore.getInstance(defaultType);
      truststore = KeyStore.getInstance(defaultType);
      
      IKeystoreManager keystoreMgr = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
      keystoreAlias = keystoreMgr.getKeyStoreHandle();
      
      // Checks run in a fixed order: key store handle, trust store handle, both files existing and
      // readable, then the trust store and key store passwords. The first failure is logged and
      // thrown before any file is opened.
      if (keystoreAlias == null || keystoreAlias.length() == 0 )
      {
        LOG_RES.logger().error("0205.0376");
        throw new PgMenException(getBundleName(), "0205.0376", new Object[0], CLASS_LOADER);
      }
      
      truststoreAlias = keystoreMgr.getTrustStoreHandle();
      
      if (truststoreAlias == null || truststoreAlias.length() == 0)
      {
        LOG_RES.logger().error("0205.0377");
        throw new PgMenException(getBundleName(), "0205.0377", new Object[0], CLASS_LOADER);
      }
      
      File keystoreFile = keystoreMgr.getKeyStoreFile();
      File truststoreFile = keystoreMgr.getTrustStoreFile();
      
      // The path argument for the error message is the literal "null" when the manager returned no
      // file.
      String filePath = (keystoreFile == null) ? "null" : keystoreFile.getAbsolutePath();
      if ( keystoreFile == null || !keystoreFile.exists() || !keystoreFile.canRead() )
      {
        LOG_RES.logger().error("0205.0378", filePath);
        throw new PgMenException(getBundleName(), "0205.0378", new Object[] {filePath}, CLASS_LOADER);
      }
      
      filePath = (truststoreFile == null) ? "null" : truststoreFile.getAbsolutePath();
      if ( truststoreFile == null || !truststoreFile.exists() || !truststoreFile.canRead() )
      {
        LOG_RES.logger().error("0205.0379", filePath);
        throw new PgMenException(getBundleName(), "0205.0379", new Object[] {filePath}, CLASS_LOADER);
      }
      
      String truststorePassword = keystoreMgr.getTrustStorePwd();
      
      if (truststorePassword == null || truststorePassword.length() == 0)
      {
        LOG_RES.logger().error("0205.0381", truststoreAlias);
        throw new PgMenException(getBundleName(), "0205.0381", new Object[] {truststoreAlias}, CLASS_LOADER);
      }
      
      String keystorePassword = keystoreMgr.getKeyStorePwd();
      if (keystorePassword == null || keystorePassword.length() == 0)
      {
        LOG_RES.logger().error("0205.0380", keystoreAlias);
        throw new PgMenException(getBundleName(), "0205.0380", new Object[] {keystoreAlias}, CLASS_LOADER);
      }
      
      keystoreStream = new FileInputStream(keystoreFile);
      truststoreStream = new FileInputStream(truststoreFile);

      // The key store password is used both to load the key store and to unlock its private keys
      // in the key manager factory, so both must share one password.
      pwChars = keystorePassword.toCharArray();
      
      keystore.load(keystoreStream, pwChars);
      truststore.load(truststoreStream, truststorePassword.toCharArray());

      trustManagerFactory.init(truststore);
      keyManagerFactory.init(keystore, pwChars);
      
      KeyManager [] keyManagers = keyManagerFactory.getKeyManagers();
      SSLContext sslcontext = SSLContext.getInstance("TLS");
      
      trustMgrs = trustManagerFactory.getTrustManagers();
      
      // Every X509 trust manager has its accepted issuers collected for logging and is then
      // replaced in the same array slot by a TrustManagerDecorator around it; other trust manager
      // types are kept unchanged.
      sz = (trustMgrs == null) ? 0 : trustMgrs.length;
      if (sz > 0)
      {
        TrustManager tm = null;
        for(int idx=0; idx < sz; idx++)
        {
          tm = trustMgrs[idx] ;
          
          if (tm instanceof X509TrustManager)
          {
            X509TrustManager xtm = (X509TrustManager) tm;
            X509Certificate [] trustedCerts = xtm.getAcceptedIssuers();
            for(X509Certificate xCert: trustedCerts)
              trustCerts.add(xCert);
            
              trustMgrs[idx] = new TrustManagerDecorator((X509TrustManager) tm);
          }
        }
      }
      
      // A null SecureRandom lets SSLContext use its default source of randomness.
      sslcontext.init(keyManagers, trustMgrs, null);
      _factory = sslcontext.getSocketFactory();
      
      // After a successful build, certificate details are logged only when debug is enabled; on
      // failure they are logged unconditionally.
      if (LOG_RES.logger().isDebugEnabled() )
      {
        logCertDetails(trustCerts, truststore);
        LOG_RES.logger().debug("0205.0383", keystoreAlias, truststoreAlias);
      }
    }
    catch (PgMenException pgE)
    {
      throw pgE;
    }

    catch (Throwable t)
    {
      LOG_RES.logger().error("0205.0382", new Object[] {keystoreAlias, truststoreAlias, t.getMessage()}, t);
      
      logCertDetails(trustCerts, truststore);
      
      throw new PgMenException(getBundleName(), "0205.0382", 
          new Object [] {keystoreAlias, truststoreAlias, t.getMessage()}, t, CLASS_LOADER );
    }
    finally
    {
      if( keystoreStream !=null )
      {
        try
        {
          keystoreStream.close();
        }
        catch(IOException e)
        {
          LOG_RES.logger().debugString(e.getMessage());
        }
      }
      if( truststoreStream !=null )
      {
        try
        {
          truststoreStream.close();
        }
        catch(IOException e)
        {
          LOG_RES.logger().debugString(e.getMessage());
        }
      }
    }
    // Only checked when assertions are enabled.
    assert (_factory != null);
 
  }
  
  /**
   * @return The bundle name of the logging resources
   */
  protected String getBundleName()
  {
    return LOG_RES.bundleName();
  }

  
  /**
   * Logs X509 certificate details and alias details.
   * @param trustCerts The accepted issuer certificates
   * @param truststore The trust store whose aliases are logged
   */
  private static void logCertDetails(List<X509Certificate>trustCerts,  KeyStore truststore)
  {
    // Logs each collected certificate's subject, issuer and serial number, then every trust store
    // alias with its entry kinds and its certificate chain. Each chain element is indented one
    // more space than the previous one, so the first gets one space and the second two. Any
    // exception raised while logging, such as from a trust store that was never loaded, is caught
    // and dropped, so it cannot replace the error being reported.
    try
    {
      for(X509Certificate xCert: trustCerts) 
        LOG_RES.logger().info("0205.0384", xCert.getSubjectDN(), xCert.getIssuerDN(), xCert.getSerialNumber());
      
      Enumeration aliases = truststore.aliases();
      String alias = null;
      
      while(aliases.hasMoreElements())
      {
        alias = (String)aliases.nextElement();
        
        LOG_RES.logger().info("0205.0386", alias, truststore.isCertificateEntry(alias), truststore.isKeyEntry(alias));
          
        Certificate [] certChain = truststore.getCertificateChain(alias);
        int sz = (certChain == null) ? 0 : certChain.length;
        
        if (sz > 0)
        {
          StringBuilder space = new StringBuilder(" ");
          int idx=0;
          for(Certificate cert: certChain )
          {
            LOG_RES.logger().info("0205.0387", alias, idx++, space.toString() + cert);
          
            space.append(" ");
          }
        }
      }
    }
    catch(Throwable e) {}
  }
  
  
  /**
   * Called to create default the SSL socket factory.
   * @return An instance of SSLSocketFactory.
   */
  public static SocketFactory getDefault()
  {
    // Static lookup point that returns a new instance on each call, so each call repeats the full
    // key store validation and loading and throws PgMenException on bad configuration.
    return new EmailSSLSocketFactory();
  }
  
  /**
   * Creates an unconnected socket from the wrapped factory. Decorator pattern!
   * @return An unconnected socket
   * @throws IOException
   */
  public Socket createSocket() throws IOException
  {
    // All socket and cipher suite methods forward to the wrapped factory built in the constructor.
    return _factory.createSocket();
  }
  
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
  {
    return _factory.createSocket(socket, host, port, autoClose);
  }
  
  @Override
  public String[] getDefaultCipherSuites()
  {
    return _factory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return _factory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException
  {
    return _factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException
  {
    return _factory.createSocket(address, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException
  {
    return _factory.createSocket(host, port, localAddress, localPort);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
  {
    return _factory.createSocket(address, port, localAddress, localPort);
  }
  
}
