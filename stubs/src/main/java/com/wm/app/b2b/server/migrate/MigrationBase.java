// Stands in for the host server's com.wm.app.b2b.server.migrate.MigrationBase: the base of a package's migrator.
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

/**
 * A step that carries a package's settings from an old installation to a new one.
 */
public abstract class MigrationBase {

	/**
	 * The description of the migrator: its name.
	 */
	public static class Migrator {

		private final String name;

		public Migrator(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** The migrator's description; named after the class unless set. */
	protected Migrator migratorBean = new Migrator(getClass().getName());

	public void setMigratorBean(Migrator migrator) {
		this.migratorBean = migrator;
	}

	public abstract void migrate(IData inputData) throws MigrationException;
}
