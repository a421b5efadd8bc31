package com.zallador.pg.diag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes a snapshot of the JVM system properties as a resource, in java.util.Properties text
 * format.
 */
public class SystemPropertiesResourceEntry extends ResourceEntry {

  protected ByteArrayInputStream bais = null;

  public SystemPropertiesResourceEntry(String resourceName) {
	super(resourceName);
  }

  // stores the system properties in an instance of ByteArrayInputStream
  @Override
  protected InputStream getInputStream() throws IOException {
	// Rebuilt on every call, so each read reflects the properties as they are at that moment and
	// replaces the previous stream.
	buildPropertiesList();
	return bais;
  }

  private void buildPropertiesList() throws IOException {
	// capture the System.properties and store them in a baos
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	// store() writes the given comment line and a timestamp line before the entries.
	System.getProperties().store(baos, "System properties");

	// now turn this into a bais so the superclass can use it...
	bais = new ByteArrayInputStream(baos.toByteArray());
  }

} // end of SystemPropertiesResourceEntry
