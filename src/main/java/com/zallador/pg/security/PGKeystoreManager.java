/*
 * Loads a Java key store and a trust store from files for the gateway. Setters supply paths,
 * password handles and types first. init then resolves the password manager, and only after that
 * loads each store, because both loads read their passwords from it by handle. Empty paths or
 * types fall back to the bundled defaults. A missing file leaves its store null, and load errors
 * are logged rather than thrown. The resolved files, passwords and types can also be copied into
 * the standard javax.net.ssl system properties.
 */
package com.zallador.pg.security;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class PGKeystoreManager implements IKeystoreManager {
    /**
     * These are relative resource paths, resolved through ConfigUtil when a store is loaded, and
     * used only when no path was set.
     */
    public static final String DEFAULT_KEYSTORE_FILE = "resources/security/pgkeystore.jks";
    public static final String DEFAULT_KEYSTORE_TYPE = "jks";
    public static final String DEFAULT_TRUSTSTORE_FILE = "resources/security/cacerts";
    public static final String DEFAULT_TRUSTSTORE_TYPE = "jks";

    final static PGLoggingResources LOG_RES = new PGLoggingResources(PGKeystoreManager.class, PGLoggingResources.LoggingFacility.CORE);
    static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Set through setKeyStoreHandle, so the key store "handle" is this path, not a
     * password-manager key.
     */
    String keyStorePath;
    File keyStoreFile = null;
    /**
     * The password manager key under which the key store password is kept; keyStorePwd holds the
     * value read at init.
     */
    String keyStorePwdHandle;
    String keyStorePwd;
    String keyStoreType;

    String trustStorePath;
    File trustStoreFile = null;
    String trustStorePwdHandle;
    String trustStorePwd;
    String trustStoreType;

    /**
     * Set by setPassman, or fetched as the passman bean if it is still null at init.
     */
    IPasswordManager pwdMgr;

    /**
     * Null until init finds and loads the file; it stays null if the file does not exist or
     * loading fails.
     */
    KeyStore keyStore;
    KeyStore trustStore;

    @Override
    public void init() {

        // This must run first: both store loads below call pwdMgr.retrievePassword, and
        // initPassMan throws if no password manager can be found.
        initPassMan();
        initKeyStore();
        initTrustStore();

    }

    protected void initKeyStore() {
        // StringUtils.isEmpty covers both null and "", so either becomes jks and
        // KeyStore.getInstance gets a type name.
        if ( StringUtils.isEmpty( keyStoreType ) ) {
            keyStoreType = DEFAULT_KEYSTORE_TYPE;
        }
        if ( StringUtils.isEmpty( keyStorePath ) ) {
            keyStorePath = DEFAULT_KEYSTORE_FILE;
        }

        try {
            // Path resolution is kept apart from loading, so a resolution error is logged under
            // its own message code before the load is tried.
            String absPath = ConfigUtil.getInstance().getResourceByPath(keyStorePath);
            keyStoreFile = new File( absPath );
            logger.trace("0010.0833", new Object[]{"initKeyStore","keyStore",keyStorePath});
        } catch ( Exception e ) {
            logger.error( "0010.0190", new Object[]{keyStorePath, e.getMessage()}, e );
        }

        FileInputStream fis = null;
        try {
            // The password is read before the existence check, so keyStorePwd is set even when no
            // store file is present.
            keyStorePwd = pwdMgr.retrievePassword(keyStorePwdHandle);
            // A missing file is not treated as an error: keyStore stays null and nothing is
            // logged.
            if(keyStoreFile.exists()){
               fis = new FileInputStream( keyStoreFile );
               keyStore = KeyStore.getInstance( keyStoreType );
               keyStore.load( fis, keyStorePwd.toCharArray() );
            }
        } catch ( Exception e ) {
            logger.error( "0010.0038", new Object[]{keyStorePath, keyStorePwdHandle, e.getMessage()}, e );
        }finally {
            // Closes the stream whether loading succeeded or not; closeQuietly ignores the null
            // stream left when the file was absent.
            IOUtils.closeQuietly( fis );
        }
    }

    /**
     * Mirrors initKeyStore for the trust store, with its own defaults and resolution message code;
     * load failures share the key store's message code.
     */
    protected void initTrustStore() {
        if ( StringUtils.isEmpty( trustStoreType ) ) {
            trustStoreType = DEFAULT_TRUSTSTORE_TYPE;
        }
        if ( StringUtils.isEmpty( trustStorePath ) ) {
            trustStorePath = DEFAULT_TRUSTSTORE_FILE;
        }

        try {
            String absPath = ConfigUtil.getInstance().getResourceByPath(trustStorePath);
            trustStoreFile = new File( absPath );
            logger.trace("0010.0833", new Object[]{"initTrustStore","trustStoreFile",trustStoreFile});
        } catch ( Exception e ) {
            logger.error( "0010.0191", new Object[]{trustStorePath, e.getMessage()}, e );
        }

        FileInputStream fis = null;
        try {
            trustStorePwd = pwdMgr.retrievePassword(trustStorePwdHandle);
            if(trustStoreFile.exists()){
                fis = new FileInputStream( trustStoreFile );
                trustStore = KeyStore.getInstance( trustStoreType );
                trustStore.load( fis, trustStorePwd.toCharArray() );
            }
        } catch ( Exception e ) {
            logger.error( "0010.0038", new Object[]{trustStorePath, trustStorePwdHandle, e.getMessage()}, e );
        }finally {
            IOUtils.closeQuietly( fis );
        }
    }

    protected void initPassMan() {
        // A manager injected through setPassman is kept; the bean lookup runs only when none was
        // set.
        if ( pwdMgr == null ) {
            pwdMgr = (IPasswordManager) ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
            if ( pwdMgr == null ) {
                // Thrown rather than logged, since neither store can be read without a password
                // source; this stops init before either store is loaded.
                throw new PGException(PGKeystoreManager.class, "0010.0039");
            }
        }
    }

    /**
     * Each property is set only when its value is non-null, so a missing value leaves its property
     * untouched here. After init the types are non-null because of the defaults.
     */
    protected void setSystemSSLProperties() {
        if ( trustStoreFile != null )
            PolicyGateway.setSystemProp( "javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath() );
        if ( getTrustStorePwd() != null )
            PolicyGateway.setSystemProp( "javax.net.ssl.trustStorePassword", getTrustStorePwd() );
        if ( getTrustStoreType() != null )
            PolicyGateway.setSystemProp( "javax.net.ssl.trustStoreType", getTrustStoreType() );

        if ( keyStoreFile != null )
            PolicyGateway.setSystemProp( "javax.net.ssl.keyStore", getKeyStoreFile().getAbsolutePath() );
        if ( getKeyStorePwd() != null )
            PolicyGateway.setSystemProp( "javax.net.ssl.keyStorePassword", getKeyStorePwd() );
        if ( getKeyStoreType() != null )
            PolicyGateway.setSystemProp( "javax.net.ssl.keyStoreType", getKeyStoreType() );
    }

    @Override
    public String getKeyStoreHandle() {
        return keyStorePath;
    }

    @Override
    public void setKeyStoreHandle( String keyStoreHandle ) {
        this.keyStorePath = keyStoreHandle;
    }

    @Override
    public String getKeyStorePwdHandle() {
        return keyStorePwdHandle;
    }

    @Override
    public void setKeyStorePwdHandle( String keyStorePwdHandle ) {
        this.keyStorePwdHandle = keyStorePwdHandle;
    }

    @Override
    public String getKeyStoreType() {
        return keyStoreType;
    }

    @Override
    public void setKeyStoreType( String keyStoreType ) {
        this.keyStoreType = keyStoreType;
    }

    @Override
    public String getTrustStoreHandle() {
        return trustStorePath;
    }

    @Override
    public void setTrustStoreHandle( String trustStoreHandle ) {
        this.trustStorePath = trustStoreHandle;
    }

    @Override
    public String getTrustStorePwdHandle() {
        return trustStorePwdHandle;
    }

    @Override
    public void setTrustStorePwdHandle( String trustStorePwdHandle ) {
        this.trustStorePwdHandle = trustStorePwdHandle;
    }

    @Override
    public String getTrustStoreType() {
        return trustStoreType;
    }

    @Override
    public void setTrustStoreType( String trustStoreType ) {
        this.trustStoreType = trustStoreType;
    }

    @Override
    public void setPassman( IPasswordManager passman ) {
        pwdMgr = passman;
    }

    @Override
    public IPasswordManager getPassMan() {
        return pwdMgr;
    }

    @Override
    public String getKeyStorePwd() {
        return keyStorePwd;
    }

    @Override
    public String getTrustStorePwd() {
        return trustStorePwd;
    }

    @Override
    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    @Override
    public File getTrustStoreFile() {
        return trustStoreFile;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public KeyStore getTrustStore() {
        return trustStore;
    }

    @Override
    public void setClientSecurityCredentials( SSLConfig cfg, MessageContext axis2Ctx ) {
    }
}
