// Stands in for the host server's com.wm.app.b2b.server.PackageState: the load state of a package.
package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether a package loaded, and the errors and warnings reported while it did.
 */
public class PackageState {

	private boolean loaded = true;

	private final List<String> messages = new ArrayList<String>();

	public synchronized void setNotLoaded(String module, LocalizedException error) {
		loaded = false;
		messages.add(module + ": " + (error == null ? null : error.getMessage()));
	}

	public synchronized void setLoadedWithWarning(String module, String warning) {
		messages.add(module + ": " + warning);
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns the errors and warnings, each "module: text".
	 */
	public synchronized List<String> getMessages() {
		return new ArrayList<String>(messages);
	}
}
