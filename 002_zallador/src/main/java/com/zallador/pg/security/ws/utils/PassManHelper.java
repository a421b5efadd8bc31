package com.zallador.pg.security.ws.utils;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IPasswordManager;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class to store password information in PassMan
 */
public final class PassManHelper {

    /**
     * Resolved when the class loads, so ConfigProvider must be set up before this helper is first
     * touched.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(PassManHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static ILogger logger = LOG_RES.logger();

    /**
     * Utility class. The throwing constructor blocks instantiation, even through reflection.
     */
    private PassManHelper() {
        throw new IllegalStateException();
    }

    /**
     * Returns the PassMan implementation being used from Gateway config.
     *
     * @return : The passman implementation to be used
     */
    public static IPasswordManager getPassMan() {
        // Looked up on every call rather than cached. The cast throws ClassCastException if the
        // bean under this name is of another type.
        return (IPasswordManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean(IPasswordManager.DEFAULT_NAME);
    }

    /**
     * Returns the password saved for a handle
     *
     * @param pwdHandle: The handle of the password to be retrieved
     * @return : The password that was stored, else empty if not present
     */
    public static String getPassword(String pwdHandle) {
        // Returns "" for a null or empty handle and when retrieval throws. Otherwise whatever
        // retrievePassword returns, null included, is passed through.
        String pwd = "";
        if (StringUtils.isNotEmpty(pwdHandle)) {
            try {
                pwd = getPassMan().retrievePassword(pwdHandle);
            } catch (Exception e) {
                logger.error("0300.0094", new Object[]{pwdHandle, e.getMessage()});
            }
        }
        return pwd;
    }

    /**
     * Store the password in the pwdHandle using PassMan
     *
     * @param pwd       : The password to be stored
     * @param pwdHandle : The handle under which the password is stored
     */
    public static void storePassword(String pwd, String pwdHandle) {
        // Argument order here is (pwd, handle), the reverse of IPasswordManager. The boolean
        // result is discarded, and exceptions are logged with the handle, never rethrown.
        try {
            getPassMan().storePassword(pwdHandle, pwd);
        } catch (Exception e) {
            logger.error("0300.0095", new Object[]{pwdHandle, e.getMessage()});
        }
    }
}
