package com.zallador.pg.common;

import com.zallador.pg.logging.provider.ILogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the files that the gateway keeps beside an API (for example referenced schemas).
 */
public class FileUtil {

	/**
	 * Writes the content to the file in UTF-8, creating its parent folders and replacing an existing
	 * file. A failure is written to the logger and does not stop the caller.
	 */
	public static void writeToFile(String filePath, String fileContent, ILogger logger) {
		File file = new File(filePath);
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("Cannot create the folder " + parent.getPath());
			}
			Files.write(file.toPath(), (fileContent == null ? "" : fileContent).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			if (logger != null) {
				logger.errorStackTrace("Cannot write the file " + filePath, e);
			}
		}
	}
}
