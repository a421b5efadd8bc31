/*
 * Destination kinds; PolicyInfo's destination map keeps at most one config per kind.
 */
package com.zallador.pg.pgmen.policy.config;

public enum DestinationConfigType {
  GATEWAY, APIPORTAL, JDBC, SMTP, ELASTICSEARCH, LOCALLOG, CENTRASITE, METRICS, SNMP, DES, LOCALAUDIT, GATEWAY_LICENSE, GATEWAY_AUDITLOG, 
  GLOBAL_TRANSACTION_LIMITS,CUSTOM;
}
