package com.zallador.pg.axis2;

import com.zallador.pg.utils.Utils;

import java.io.IOException;

import org.apache.axiom.attachments.lifecycle.impl.FileAccessor;
import org.apache.axiom.attachments.lifecycle.impl.LifecycleManagerImpl;

/**
 * Extended class to provide cleaning of the file records created for
 * converting data from/to streams into IS. After the parent class has created
 * the file record, its deletion is scheduled after the configured interval.
 */
public class PGLifeCycleManager extends LifecycleManagerImpl {

	/**
	 * The parent creates the file record; this override only adds the scheduled deletion of the
	 * file behind it.
	 */
	@SuppressWarnings("static-access")
	@Override
	public FileAccessor create(String attachmentDir) throws IOException {
		
		FileAccessor fileAccessor = super.create(attachmentDir);
		
		if (fileAccessor == null) {
			return fileAccessor;
		}
		
		// Without a backing file there is nothing to delete, so no deletion is scheduled.
		if (fileAccessor.getFile() == null) {
			return fileAccessor;
		}
		
		String deleteInterval = (String) Utils.getConfigurationPropertyValue(
				"extended",	
				"pg.MTOMStreaming.cachedFiles.delete.interval");
		
		// A missing or non-numeric interval property makes parseInt throw NumberFormatException
		// out of create.
		deleteOnTimeInterval(Integer.parseInt(deleteInterval), fileAccessor.getFile());
		
		return fileAccessor;
	}

}
