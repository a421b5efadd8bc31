// Stands in for the host server's com.wm.app.b2b.server.migrate.MigrationApp: the running migration and its events.
package com.wm.app.b2b.server.migrate;

import com.wm.data.IDataFactory;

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

	/**
	 * The migration tool's start: {@code MigrationApp <migrator class> <old installation> <new installation>
	 * <old version>} runs the package's migrator between the two installations and prints the events it reports.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: MigrationApp <migrator class> <old installation> <new installation> <old version>");
			System.exit(2);
		}
		setUserFeedbackProvider(new UserFeedbackProvider(new InstallationData(args[1], args[2], args[3])));
		MigrationBase migrator = (MigrationBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		migrator.migrate(IDataFactory.create());
		boolean failed = false;
		for (MigrationEvent event : getMigrationEvents()) {
			failed |= !event.isSuccess();
			System.out.println((event.isSuccess() ? "DONE   " : "FAILED ") + event.getMessage()
					+ (event.isSuccess() ? " (" + event.getDetail() + ")" : ""));
		}
		System.exit(failed ? 1 : 0);
	}
}
