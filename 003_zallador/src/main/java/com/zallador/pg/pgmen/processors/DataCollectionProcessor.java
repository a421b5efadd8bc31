/*
 * Supplies the pieces that BaseDataCollectionProcessor leaves to its subclass. It looks up policy
 * actions from the persistence layer and creates a BadInvocationProcessor for the same event. It
 * also turns a destination type string into an empty DestinationConfig object. A final step copies
 * type-specific values from a destination data map into that config. Configs are built first and
 * filled second, so the instanceof checks in the filling step match the classes the factory
 * creates.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.policy.config.APIPortalConfig;
import com.zallador.pg.pgmen.policy.config.AuditLogConfig;
import com.zallador.pg.pgmen.policy.config.CentraSiteConfig;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;
import com.zallador.pg.pgmen.policy.config.DESConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.ESConfig;
import com.zallador.pg.pgmen.policy.config.EmailConfig;
import com.zallador.pg.pgmen.policy.config.GatewayConfig;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
import com.zallador.pg.pgmen.policy.config.LocalLogConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;
import com.zallador.pg.pgmen.policy.config.SnmpConfig;

import java.util.HashMap;
import java.util.List;

public class DataCollectionProcessor extends BaseDataCollectionProcessor {
    
    public DataCollectionProcessor(ServiceInvokeEvent sieEvent) {
        super(sieEvent);
    }

    /**
     * Fetches the entity stored under the id by the policy-actions persistence handler and casts
     * it, so an entity of another type would throw ClassCastException.
     */
    protected PolicyAction getPolicyAction(String policyActionId) {
        return (PolicyAction) PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS).getEntity(policyActionId); 
    }

    /**
     * The new processor shares _sie, the same ServiceInvokeEvent this processor was built with.
     */
    protected BaseBadInvocationProcessor createBadInvocationProcessor() {
        return new BadInvocationProcessor(_sie);
    }
    
    /**
     * Matching ignores case, so "JDBC" or "Jdbc" both yield a JdbcConfig and "LOCALLOG" matches
     * "localLog"; a null or unrecognised type matches no branch.
     */
    protected DestinationConfig getDestinationConfigInstance(String destType) {
        Object o = null;

        if ("gateway".equalsIgnoreCase(destType)) {
            o = new GatewayConfig();

        } else if ("jdbc".equalsIgnoreCase(destType)) {
            o = new JdbcConfig();

        } else if ("smtp".equalsIgnoreCase(destType)) {
            o = new EmailConfig();

        } else if ("apiportal".equalsIgnoreCase(destType)) {
             o = new APIPortalConfig();

        } else if ("elasticsearch".equalsIgnoreCase(destType)) {
             o = new ESConfig();

        } else if ("localLog".equalsIgnoreCase(destType)) {
             o = new LocalLogConfig();
        } 
        // Start: Destination Handling for CentraSite
        else if ("centrasite".equalsIgnoreCase(destType)) {
             o = new CentraSiteConfig();

        } 
        // End: Destination Handling for CentraSite
        //Start: Destination Handling for DES
        else if ("des".equalsIgnoreCase(destType)) {
            o = new DESConfig();
        }
        //End : Destination handling for DES
        // Start: destination handling for Audit log
        else if ("auditlog".equalsIgnoreCase(destType)) {
             o = new AuditLogConfig();

        }
        // End: destination handling for Audit log
        // Start: destination handling for SNMP
        else if ("snmp".equalsIgnoreCase(destType)){
             o = new SnmpConfig();
        }
        // End: destination handling for SNMP
        else if ("custom".equalsIgnoreCase(destType)) {
            o = new CustomDestinationConfig();
        }

        // When no branch matched, o is still null and the cast returns null, so callers must
        // handle a null config.
        return (DestinationConfig) o;
    }

    /**
     * Only email, local-log and custom configs receive extra values; every other config type
     * passes through unchanged.
     */
    protected void setOtherDestinationConfigValues(DestinationConfig config, HashMap<String, Object> destData) {
        if (config instanceof EmailConfig) {
            EmailConfig emailConfig = (EmailConfig) config;
            emailConfig.setToEmailAddresses((List) destData.get("emailTo"));
        } else if (config instanceof LocalLogConfig) {
            LocalLogConfig localLogConfig = (LocalLogConfig) config;
            List<String> logLevelList = (List)destData.get("logLevel");
            // Only the first list entry is used; a missing key or an empty list fails here with an
            // exception.
            String logLevel = logLevelList.get(0);
            // Upper-casing lets "debug" resolve to the DEBUG constant; valueOf throws
            // IllegalArgumentException if no constant matches.
            localLogConfig.setLogLevel(LogLevelType.valueOf(logLevel.toUpperCase()));
        } else if (config instanceof CustomDestinationConfig) {
            CustomDestinationConfig customConfig = (CustomDestinationConfig) config;
            List<String> policyActionIds = (List)destData.get("ids");
            // Passing a zero-length array makes toArray return a correctly sized one, so a list of
            // two ids becomes a String[2].
            customConfig.setPolicyActionIds(policyActionIds.toArray(new String[0]));
        }
    }
}
