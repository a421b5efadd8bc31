// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): starting and stopping auditing.
package com.webmethods.sc.auditing.api;

/**
 * Starts and stops auditing; records are logged only while auditing runs.
 */
public interface IWmAuditingAdministrator {

	boolean isAuditingStarted();

	boolean startAuditing();

	boolean shutdownAuditing();
}
