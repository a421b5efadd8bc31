package com.zallador.pg.policy;

/**
 * A policy template as the policy template store keeps it for migrating policies, listed under
 * its template key.
 */
public class PolicyMigrationTemplate {
}
