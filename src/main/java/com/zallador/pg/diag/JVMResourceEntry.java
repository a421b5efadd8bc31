/*
 * Dumps every MBean registered in the platform MBean server, numbered, with each attribute's name
 * and value as text. The text is built once, in the constructor, so it captures the JVM at the
 * time the entry is created, not when the zip is written. getInputStream hands back that same
 * stream object on every call.
 */
package com.zallador.pg.diag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

public class JVMResourceEntry extends ResourceEntry {

	protected ByteArrayInputStream bais = null;
	
	public JVMResourceEntry( String name ) {
		super( name );
		// Built eagerly here rather than in getInputStream.
		buildMBeanList();
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return bais;
	}

	private void buildMBeanList() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		
		pw.println( " JVM JMX MBeans Dump\t\t" + (new Date()).toString() );
		pw.println( "====================" );

		MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();
		int mbCount = mbServer.getMBeanCount();
		
		pw.println( "JVM MBean Count: " + mbCount );
		pw.println( " Attribute Name & Value" );
		pw.println( " ----------------------" );

		// Null name and query match every registered MBean.
		Set<ObjectInstance> objInstances = mbServer.queryMBeans( null, null );
		Iterator<ObjectInstance> it = objInstances.iterator();
		
		ObjectInstance objInst = null;
		ObjectName objName = null;
		Object value = null;
		MBeanInfo mbInfo = null;
		int idx = 0;
		
		while( it.hasNext() ) {

			MBeanAttributeInfo[] mbAttrs;
			// idx advances even when the MBean info lookup below fails, so the printed numbers can
			// skip.
			idx++;
			
			objInst = it.next();
			objName = objInst.getObjectName();
			    
			try {
				// A failure here or any uncaught attribute failure lands in the outer catch. That
				// skips the rest of this MBean but continues with the next one.
				mbInfo = mbServer.getMBeanInfo( objName );
				pw.println( idx + ". " + objName );
				String strValue = null;
				
				mbAttrs = mbInfo.getAttributes();
				for( MBeanAttributeInfo attr :  mbAttrs ) {
					// Getter failures wrapped as RuntimeMBeanException, and unsupported
					// operations, are recorded as the attribute's value so the remaining
					// attributes still print.
					try {
						if( attr.isReadable() ) {
							value = mbServer.getAttribute( objName, attr.getName() );

							// convert Java Array types into a String representation for reading.
							String type = attr.getType();
							// JMX reports array types in JVM form, such as "[Ljava.lang.String;"
							// or "[J".
							if( type != null && type.startsWith( "["  ) ) {
								value = convertArrayToCollection( value );
							}
							
							strValue = value == null ? "null" : value.toString();
						} else {
							strValue = "[not a JMX-readable attribute]";
						}
						pw.println( "\t" + attr.getName() + " = " + strValue );
					} catch( RuntimeMBeanException re ) {
						pw.println( "\t" + attr.getName() + " = " + re.getMessage() );
					} catch( UnsupportedOperationException oe ) {
						pw.println( "\t" + attr.getName() + " = " + oe.getMessage() );
					}
				}
				
			} catch( Exception e ) {
				pw.println( "Exception reading mbeans. " + e.getMessage() );
				pw.println( ResourceEntry.stackTraceToString( e ) );
			}

		}
		bais = new ByteArrayInputStream( sw.toString().getBytes() );
	}


	/**
	 * An Object[] becomes its Arrays.toString text; for example, {"a","b"} gives "[a, b]". The
	 * recursive call then gets a String and returns it unchanged. Primitive arrays are not
	 * Object[], so they pass through and print in their default toString form.
	 */
	Object convertArrayToCollection( Object value )  {
		if( value instanceof Object[] ) {
			value = convertArrayToCollection( Arrays.toString( (Object[]) value ) );
		}
		return value;
	}


}
