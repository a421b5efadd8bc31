/*
 * Writes each sent event to its own text file under a directory as a debugging dump of its bean
 * properties, registered under the DEBUG destination type. onInit creates the directory, and
 * onSend picks an unused file name through calculateFile and makeFilePrefix. dumper then walks the
 * properties recursively through logIt, which also expands arrays.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.locallog.LocalLogMessage;
import com.zallador.pg.pgmen.events.snmp.PduInformationWrapper;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.Method;

class LoggerDestination extends EventSender {

	/**
	 * Shared by all instances and appended to file names, so events in the same interval get
	 * distinct names.
	 */
	private static int _counter = 0;

	/**
	 * setDirPath must be called before init: onInit builds _dirFile from this path, and
	 * calculateFile uses _dirFile, not the path.
	 */
	protected String _dirPath = "/tmp/dest/";
	protected File _dirFile = null;

	private static final String SPACES = "                                                       ";

	public LoggerDestination() {
		setDestinationConfigType(DestinationConfigType.DEBUG);
	}

	@Override
	protected void onSend(Serializable evtContent) throws PgMenException {
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			File outFile = calculateFile(evtContent);
			// Opening the stream creates the file; calculateFile has already chosen a name that
			// did not exist.
			fos = new FileOutputStream(outFile);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			dumper(bw, 0, evtContent);
		} catch (Throwable t) {
			LOG_RES.logger().error("0205.0012", new Object[]{getClass().getName(), t.getMessage()}, t);
			throw new PgMenException(BUNDLE_NAME, "0205.0012", new Object[]{getClass().getName(), t.getMessage()}, t, CLASS_LOADER);
		} finally {
			try {
				if (bw != null) {
					bw.flush();
					bw.close();
				}
			} catch (Exception e) {
				LOG_RES.logger().warn("0205.0036", new Object[]{_dirPath});
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				LOG_RES.logger().warn("0205.0036", new Object[]{_dirPath});
			}
		}
	}

	protected void dumper(BufferedWriter bw, int level, Object evtContent) throws Exception {
		// Only levels 0 to 5 are dumped; anything nested deeper, including cycles, is cut off
		// here.
		if (level > 5) {
			return;
		}
		BeanInfo beanInfo = Introspector.getBeanInfo(evtContent.getClass());
		PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
		int propCount = properties == null ? 0 : properties.length;
		logIt(bw, level, "class: " + evtContent.getClass().getName() + ", prop count: " + propCount + ", toString: ", evtContent.toString());
		Method getter = null;
		Object val = null;
		Object[] args = null;

		for (PropertyDescriptor prop : properties) {
			getter = prop.getReadMethod();

			try {
				// can still be null!!!
				if (getter == null) {
					// Without a read method, getValue returns the descriptor's named attribute,
					// not the bean's property value.
					val = prop.getValue(prop.getName());
				} else {
					val = getter.invoke(evtContent, args);
				}
			} catch (Throwable t) {
				val = "Error invoking getter: " + t.getMessage();
			}

			logIt(bw, level, "prop: " + prop.getName() + "=", val);

			if (val != null) {
				String className = val.getClass().getName();
				// Only values outside java.* are recursed into, so strings, boxed numbers and
				// collections print just through toString.
				if (!className.startsWith("java.")) {
					dumper(bw, level + 1, val);
				}
			}
		}
	}

	protected void logIt(BufferedWriter writer, int level, String prefix, Object val) throws Exception {
		StringBuilder sb = new StringBuilder();
		String valStr = (val == null ? "null" : val.toString());
		sb.append(SPACES.substring(0, level * 2));
		writer.write(sb.toString());

		writer.write(prefix);
		writer.write(valStr);
		writer.newLine();

		if (val instanceof Object[]) {
			Object[] ar = (Object[]) val;
			// Element lines are indented to the width of the prefix; for example, the 8-character
			// prefix "prop: x=" gives 8 spaces.
			int sz = (prefix == null ? 0 : prefix.length());
			int arSz = ar.length;
			// Only the first 25 elements are written; a 100-element array prints indexes 0 to 24.
			if (arSz > 25) {
				arSz = 25;
				writer.write(" Dumping first 25 array elements...");
				writer.newLine();
			}
			String className = null;
			for (int idx = 0; idx < arSz; idx++) {
				if (ar[idx] == null) {
					valStr = "null";
					className = null;
				} else {
					valStr = ar[idx].toString();
					className = ar[idx].getClass().getName();
				}
				writer.write(SPACES.substring(0, sz) + "...[" + idx + "]=" + valStr);
				writer.newLine();

				if (className != null && !className.startsWith("java.")) {
					dumper(writer, level + 1, ar[idx]);
				}
			}
		}
	}

	protected String getCurrentInterval() {

		String returnStr = "0";

		try {
			returnStr = String.valueOf(IntervalManager.inst().getCurrentInterval());
		} catch (Throwable t) {
			returnStr = "0";
		}

		return returnStr;
	}

	@Override
	protected void onInit() throws Exception {
		_dirFile = new File(_dirPath);
		if (!_dirFile.exists()) {
			// A failed mkdirs is only logged; later sends then fail when opening the file and
			// raise PgMenException.
			if (!_dirFile.mkdirs()) {
				LOG_RES.logger().error("0205.0037", _dirPath);
			}
		}
	}

	@Override
	protected void onDestroy() throws Exception {
	}

	public String getDirPath() {
		return _dirPath;
	}

	public void setDirPath(String path) {
		_dirPath = path;
	}

	protected File calculateFile(Serializable evtContent) {
		String currentIntervalNumber = getCurrentInterval();
		File outFile = null;
		String aPath = null;
		boolean done = false;
		// Tries prefix-interval-counter.txt names, advancing the counter until one is free; with
		// interval 3 and counter 7, evt-Foo-3-7.txt is tried first, then evt-Foo-3-8.txt.
		while (!done) {
			aPath = makeFilePrefix(evtContent) + "-" + currentIntervalNumber + "-" + _counter++ + ".txt";
			outFile = new File(_dirFile, aPath);
			done = !outFile.exists();
		}

		return outFile;
	}

	protected String makeFilePrefix(Serializable evtContent) {
		String prefix = null;
		// A null event gets the name "null", but dumper then fails on it and onSend raises
		// PgMenException.
		if (evtContent == null) {
			return "null";
		}

		if (evtContent instanceof PduInformationWrapper) {
			PduInformationWrapper pduWrapper = (PduInformationWrapper) evtContent;
			prefix = pduWrapper.getAlertType().name() + "-" + evtContent.getClass().getSimpleName();
		} else if (evtContent instanceof LocalLogMessage) {
			LocalLogMessage logMsg = (LocalLogMessage) evtContent;
			prefix = logMsg.getSubstitutionParameters()[0] + "-" + evtContent.getClass().getSimpleName();
		} else if (evtContent instanceof IWmAuditRecord) {
			IWmAuditRecord auditRecord = (IWmAuditRecord) evtContent;
			prefix = auditRecord.getTypeName() + "-" + evtContent.getClass().getSimpleName();
		} else {
			prefix = "evt-" + evtContent.getClass().getSimpleName();
		}

		return prefix;
	}

}
