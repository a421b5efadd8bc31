// Stands in for the host server's com.wm.app.b2b.server.migrate.MigrationUtil: helpers for migrators.
package com.wm.app.b2b.server.migrate;

import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Backups, messages and the continue-on-error choice of a migration.
 */
public class MigrationUtil {

	/**
	 * Copies the file to the same name plus ".bak".
	 */
	public static void backup(File file) throws IOException {
		backup(file, new File(file.getPath() + ".bak"));
	}

	/**
	 * Copies the file, replacing the target.
	 */
	public static void backup(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Tells whether the migration goes on after the error (setting "watt.migration.continueOnError", default
	 * true); the error is written to the migration output.
	 */
	public static boolean continueOnError(String error) {
		System.err.println("[migration] " + error);
		return Config.getBooleanProperty(true, "watt.migration.continueOnError");
	}

	/**
	 * The bundle's text for the key with the arguments filled in; a key the bundle has no text for gives the key
	 * followed by the arguments.
	 */
	public static String formatMessage(ResourceBundle bundle, String key, Object... args) {
		if (!bundle.containsKey(key)) {
			return args.length == 0 ? key : key + " " + Arrays.toString(args);
		}
		String pattern = bundle.getString(key);
		return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}

	/**
	 * Writes the message to the migration output.
	 */
	public static void recordMessage(ResourceBundle bundle, String key, Object... args) {
		System.out.println("[migration] " + formatMessage(bundle, key, args));
	}
}
