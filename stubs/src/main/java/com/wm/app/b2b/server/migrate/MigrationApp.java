// Stands in for the host server's com.wm.app.b2b.server.migrate.MigrationApp: the running migration and its events.
package com.wm.app.b2b.server.migrate;

import java.util.ArrayList;
import java.util.List;

/**
 * The running migration: what the user gave (the installations) and the events the migrators report.
 */
public class MigrationApp {

	/**
	 * What the user gave the migration.
	 */
	public static class UserFeedbackProvider {

		private final InstallationData installationData;

		public UserFeedbackProvider(InstallationData installationData) {
			this.installationData = installationData;
		}

		public InstallationData getInstallationData() {
			return installationData;
		}
	}

	private static volatile UserFeedbackProvider provider;

	private static final List<MigrationEvent> EVENTS = new ArrayList<MigrationEvent>();

	public static void setUserFeedbackProvider(UserFeedbackProvider feedbackProvider) {
		provider = feedbackProvider;
	}

	public static UserFeedbackProvider getUserFeedbackProvider() {
		return provider;
	}

	public static synchronized void addMigrationEvent(MigrationEvent event) {
		EVENTS.add(event);
	}

	public static synchronized List<MigrationEvent> getMigrationEvents() {
		return new ArrayList<MigrationEvent>(EVENTS);
	}
}
