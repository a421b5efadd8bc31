// Stands in for the host server's com.wm.app.audit.IAuditReader: reads back the entries of an audit log.
package com.wm.app.audit;

import com.wm.data.IData;

/**
 * Reads back the entries an audit logger wrote, one IData per entry.
 */
public interface IAuditReader {

	/**
	 * At most entries entries, oldest first, or newest first when reverse is set.
	 */
	IData[] readAuditEntries(int entries, boolean reverse) throws AuditException;

	/**
	 * Releases the reader; it cannot read afterwards.
	 */
	void close();
}
