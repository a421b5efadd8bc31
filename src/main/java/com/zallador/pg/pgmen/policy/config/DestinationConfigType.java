package com.zallador.pg.pgmen.policy.config;

/**
* Known destination configuration types
*/
public enum DestinationConfigType {
	/** Object destination (i.e., callback) **/
	OBJECT,

	/** Saver **/
	SAVER,

	/** SNMP **/
	SNMP,

	/** Centrasite **/
	CENTRASITE,

	/**
	 * Metrics
	 */
	METRICS,

	/** SMTP */
	SMTP,

	/** Local Audit */
	LOCALAUDIT,

	/** Local Log */
	LOCALLOG,

	/** JDBC */
	JDBC,

	/** EDA */
	EDA,

	/** ELASTICSEARCH **/
	ELASTICSEARCH, 
	
	/** API Portal **/
	APIPORTAL,

	/** Debug **/
	DEBUG, 

	/** API Gateway's own event store */
	GATEWAY,

	/** Digital Event Services */
	DES,

	/** Gateway audit log */
	GATEWAY_AUDITLOG,

	/** Custom destination */
	CUSTOM,

	/** Gateway licence data */
	GATEWAY_LICENSE,

	/** Global transaction limits */
	GLOBAL_TRANSACTION_LIMITS,
}
