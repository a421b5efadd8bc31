// Stands in for the host server's com.wm.util.io.Files: file helpers.
package com.wm.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class Files {

	/**
	 * Copies a file, replacing the target.
	 */
	public static void copy(File source, File target) throws IOException {
		java.nio.file.Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
