/*
 * Maps each audit log event category to its on/off answers for five kinds of destination: gateway,
 * database, ES, DES and custom. Each constant overrides all five abstract methods, and each
 * override fetches the matching configuration singleton through inst() and calls that class's
 * method for the category. Nothing is cached here, so every answer is whatever the configuration
 * class returns at the time of the call. The four boolean checks answer yes or no, while the
 * custom check takes the caller's list of PolicyAction destinations and hands back a list of
 * strings.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenCustomDestinationConfiguration;
import com.zallador.pg.pgmen.config.PgMenDESConfiguration;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;

import java.util.List;

/**
 * Adding a category means writing a new constant that overrides all five abstract methods, or the
 * enum will not compile. It also needs a matching Auditlog...EventPublished method on each of
 * PgMenConfiguration, PgMenJdbcConfiguration, PgMenESConfiguration, PgMenDESConfiguration and
 * PgMenCustomDestinationConfiguration.
 */
public enum AuditlogEventEnabled {
	/**
	 * Every check reads the AuditlogAPIManagement switch of the matching configuration class, for
	 * example PgMenJdbcConfiguration.isAuditlogAPIManagementEventPublished() for the database
	 * destination.
	 */
	API_MANAGEMENT {

		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogAPIManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogAPIManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogAPIManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogAPIManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			// Despite its is prefix, the callee returns a List<String>, which is passed back as
			// is. A null or empty destination list is handed to it unchanged, so its handling of
			// those cases decides the result.
			return PgMenCustomDestinationConfiguration.inst().isAuditlogAPIManagementEventPublished(customDestinations);
		}

	},
	/**
	 * Reads the AuditlogPromotionManagement switch of each configuration class. Renaming that
	 * method on any of the five classes means changing the matching override here too.
	 */
	PROMOTION_MANAGEMENT {

		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogPromotionManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogPromotionManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogPromotionManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogPromotionManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogPromotionManagementEventPublished(customDestinations);
		}

	},
	/**
	 * Reads the AuditlogPackageManagement switch, one configuration class per override.
	 */
	PACKAGE_MANAGEMENT {

		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogPackageManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogPackageManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogPackageManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogPackageManagementEventPublished();
		}
		
		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogPackageManagementEventPublished(customDestinations);
		}

	},
	/**
	 * Reads the AuditlogApplicationManagement switch. Like every constant, it holds no fields, so
	 * each check is a fresh call to a configuration singleton.
	 */
	APPLICATION_MANAGEMENT {

		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogApplicationManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogApplicationManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogApplicationManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogApplicationManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogApplicationManagementEventPublished(customDestinations);
		}

	},
	/**
	 * Reads the AuditlogPolicyManagement switch of each configuration class. The custom override
	 * passes the caller's destination list straight through.
	 */
	POLICY_MANAGEMENT {
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogPolicyManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogPolicyManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogPolicyManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogPolicyManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogPolicyManagementEventPublished(customDestinations);
		}

	},
	/**
	 * Reads the AuditlogAliasManagement switch. A false from PgMenESConfiguration turns off only
	 * the ES answer for this category; the other four answers are not tied to it.
	 */
	ALIAS_MANAGEMENT {
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogAliasManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogAliasManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogAliasManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogAliasManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogAliasManagementEventPublished(customDestinations);
		}

	},
	/**
	 * Reads the AuditlogPlanManagement switch of each configuration class.
	 */
	PLAN_MANAGEMENT {
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogPlanManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogPlanManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogPlanManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogPlanManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogPlanManagementEventPublished(customDestinations);
		}

	}, APPROVALS_MANAGEMENT {
		// For APPROVALS_MANAGEMENT the called methods use the singular Approval, as in
		// isAuditlogApprovalManagementEventPublished, not the plural in the constant name.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogApprovalManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogApprovalManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogApprovalManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogApprovalManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogApprovalManagementEventPublished(customDestinations);
		}

	}, USER_MANAGEMENT {
		// For USER_MANAGEMENT every check reads the AuditlogUserManagement switch of its
		// configuration class.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogUserManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogUserManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogUserManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogUserManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogUserManagementEventPublished(customDestinations);
		}

	}, GROUPS_MANAGEMENT {
		// For GROUPS_MANAGEMENT the called methods use the singular Group, as in
		// isAuditlogGroupManagementEventPublished.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogGroupManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogGroupManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogGroupManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogGroupManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogGroupManagementEventPublished(customDestinations);
		}

	}, ACCESS_PROFILES_MANAGEMENYT {
		// For ACCESS_PROFILES_MANAGEMENYT the called methods use the singular AccessProfile, as in
		// isAuditlogAccessProfileManagementEventPublished. Search for that form when tracing this
		// category.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogAccessProfileManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogAccessProfileManagementEventPublished();
		}

		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogAccessProfileManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogAccessProfileManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogAccessProfileManagementEventPublished(customDestinations);
		}

	}, RUNTIME_DATA_MANAGEMENT {
		// For RUNTIME_DATA_MANAGEMENT every check reads the AuditlogRuntimeDataManagement switch
		// of its configuration class.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogRuntimeDataManagementEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogRuntimeDataManagementEventPublished();
		}
		
		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogRuntimeDataManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogRuntimeDataManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogRuntimeDataManagementEventPublished(customDestinations);
		}

	}, ADMINISTRATION {
		// For ADMINISTRATION the called methods have no Management suffix: each configuration
		// class is asked isAuditlogAdministrationEventPublished.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogAdministrationEventPublished();
		}

		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogAdministrationEventPublished();
		}
		
		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogAdministrationEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogAdministrationEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogAdministrationEventPublished(customDestinations);
		}

	},ACCESS_CONTROL_LIST_MANAGEMENT{
		// For ACCESS_CONTROL_LIST_MANAGEMENT every check reads the
		// AuditlogAccessControlListManagement switch, spelled out in full rather than abbreviated.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogAccessControlListManagementEventPublished();
		}
		
		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogAccessControlListManagementEventPublished();
		}
		
		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogAccessControlListManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogAccessControlListManagementEventPublished();
		}
		
		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogAccessControlListManagementEventPublished(customDestinations);
		}
	},RULE_MANAGEMENT{
		
		// For RULE_MANAGEMENT, the last constant, every check reads the AuditlogRuleManagement
		// switch. A new constant goes before the semicolon that ends the list.
		@Override
		public boolean isGatewayDestAuditlogEventEnabled() {
			return PgMenConfiguration.inst().isAuditlogRuleManagementEventPublished();
		}
		
		@Override
		public boolean isDBDestAuditlogEventEnabled() {
			return PgMenJdbcConfiguration.inst().isAuditlogRuleManagementEventPublished();
		}
		
		@Override
		public boolean isESDestAuditlogEventEnabled() {
			return PgMenESConfiguration.inst().isAuditlogRuleManagementEventPublished();
		}
		
		@Override
		public boolean isDESDestAuditlogEventEnabled() {
			return PgMenDESConfiguration.inst().isAuditlogRuleManagementEventPublished();
		}

		@Override
		public List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations) {
			return PgMenCustomDestinationConfiguration.inst().isAuditlogRuleManagementEventPublished(customDestinations);
		}
		
	};
	
	

	/**
	 * Tells whether this category is enabled for the gateway destination. Every override returns
	 * PgMenConfiguration's switch for the category unchanged.
	 */
	public abstract boolean isGatewayDestAuditlogEventEnabled();

	/**
	 * Asks the same for the database destination, answered by PgMenJdbcConfiguration. The pairing
	 * of category and method is fixed in each constant, and nothing here combines it with the
	 * other destinations.
	 */
	public abstract boolean isDBDestAuditlogEventEnabled();
	
	/**
	 * Asks the same for the ES destination, answered by PgMenESConfiguration. The enum does not
	 * link the five answers, so a category can be on for one destination and off for another.
	 */
	public abstract boolean isESDestAuditlogEventEnabled();

	/**
	 * Unlike the boolean checks, this takes the configured custom destinations and returns the
	 * list of strings that PgMenCustomDestinationConfiguration gives for the category. The enum
	 * neither builds nor filters that list.
	 */
	public abstract List<String> getCustomDestAuditlogEvents(List<PolicyAction> customDestinations);
	
	/**
	 * Asks the same for the DES destination, answered by PgMenDESConfiguration with its switch for
	 * the category.
	 */
	public abstract boolean isDESDestAuditlogEventEnabled();

}
