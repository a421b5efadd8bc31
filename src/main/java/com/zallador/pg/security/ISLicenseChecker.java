package com.zallador.pg.security;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.lic.KeyInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Gives the ability to check licensed targets.
 */
@Deprecated
public class ISLicenseChecker implements ILicenseChecker {

    public static final String KEY_CODE = "PIE";
    /**
     * The resource logger instance
     */
    static PGLoggingResources lr = new PGLoggingResources(ISLicenseChecker.class, PGLoggingResources.LoggingFacility.CORE);

    /**
     * A resource specific logger
     */
    static WmJournalLogger logger = lr.logger();

    /**
     * Only ever sets the gateway to licensed; an unlicensed result leaves its flag unchanged.
     */
    public void init() {
        // Set licensed = true;
        if (isLicensed()) {
            PolicyGateway.setLicensed(true);
        }
    }

    /**
     * If the license key is not expired and the IS product code is the policy gateway key code then licensed target is true.
     *
     * @return true if licensed, otherwise false
     */
    public boolean isLicensed() {
        boolean isLicensed = false;
        // An expired key is never licensed, whatever its product code.
        if (!KeyInfo.isExpired()) {
            String code = KeyInfo.getISProductCode();
            // The code is trimmed but compared case-sensitively, so " PIE " matches and "pie" does
            // not.
            if (StringUtils.isNotEmpty(code) && code.trim().equals(KEY_CODE)) {
                isLicensed = true;
            }
        }
        return isLicensed;
    }
}
