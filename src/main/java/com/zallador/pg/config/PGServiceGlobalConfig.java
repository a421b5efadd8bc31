/*
 * Holds the global fault settings for virtual services: whether to send the native provider fault,
 * and the fault reason text. Both are kept in an Axiom tree loaded from an XML file and mirrored
 * in two fields. init reads the file, and validateConfig checks the root element and copies the
 * first child's settings into the fields. The setters edit the tree and the fields together, and
 * saveConfig writes the tree back to the same file. The file location is static and so shared by
 * every instance, and the setters change nothing until a tree has been loaded or set.
 */
package com.zallador.pg.config;

import com.zallador.pg.exceptions.PGConfigurationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * Provides global service configuration for all Virtual Services.
 * Currently works with a simple XML file resources/serviceConfig.xml
 * The structure of this xml file is:
 * 
 * <serviceConfig>
 * 	<makefault sendNativeProviderFault="(true|false)">
 * 		<reason value="The failure reason message"/>
 *  </makefault>
 * </serviceConfig>
 */
public class PGServiceGlobalConfig implements IServiceGlobalConfig {
	static PGLoggingResources LOG_RES = new PGLoggingResources(PGServiceGlobalConfig.class,
			PGLoggingResources.LoggingFacility.CORE);
	
	static WmJournalLogger logger = LOG_RES.logger();

	
	final static String SERVICE_FAULT_CONFIG_FILE = "serviceConfig.xml";
	final static String SERVICE_CONFIG = "serviceConfig";
	final static String MAKE_FAULT = "makefault";
	final static String REASON = "reason";
	final static String VALUE_ATTR = "value";
	final static String SEND_NATIVE_FAULT_ATTR = "sendNativeProviderFault";

	
	/**
	 * Root element of the loaded configuration; null until init or setServiceConfig runs.
	 */
	protected OMElement serviceConfig=null;
	/**
	 * Static, so one path is shared by all instances; null means getServiceConfigFile computes the
	 * default path.
	 */
	static File serviceConfigFile=null;

	
	/**
	 * Cached reason text; stays null when no reason element is found, and getFaultReason then
	 * substitutes the default.
	 */
	protected String faultReason=null;
	
	
	protected boolean sendNativeProviderFault = false;

	
	/**
	 * Leaves everything unloaded; call init or setServiceConfig before the setters or saveConfig.
	 */
	public PGServiceGlobalConfig() {
		
	}
	
	public PGServiceGlobalConfig(File faultConfigFile) throws Exception {
		init(faultConfigFile);
	}


	/* (non-Javadoc)
	 * @see com.zallador.pg.config.IServiceGlobalConfig#setSendNativeProviderFault(boolean)
	 */
	public void setSendNativeProviderFault(boolean sendProviderFault) {
		// Only the first makefault child of the root is changed; the attribute is created when
		// absent and stored as the text true or false, and the field is updated only when such a
		// child exists.
		OMElement omMakeFault = null;
		Iterator<OMElement> itKids=null;
		if(serviceConfig != null) {
			for(itKids=serviceConfig.getChildElements();itKids.hasNext();) {
				omMakeFault = itKids.next();
				if(MAKE_FAULT.equals(omMakeFault.getLocalName())) {
					OMAttribute omBoolAttr = omMakeFault.getAttribute(new QName(SEND_NATIVE_FAULT_ATTR));
					if(omBoolAttr == null) {
						omMakeFault.addAttribute(SEND_NATIVE_FAULT_ATTR, sendProviderFault+"", null);
					} else {
						omBoolAttr.setAttributeValue(sendProviderFault+"");
					}
					sendNativeProviderFault=sendProviderFault;
					break;
				}
			}		}

	}


	/* (non-Javadoc)
	 * @see com.zallador.pg.config.IServiceGlobalConfig#isSendNativeProviderFault()
	 */
	public boolean isSendNativeProviderFault() {
		return sendNativeProviderFault;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.config.IServiceGlobalConfig#setFaultReason(java.lang.String)
	 */
	public void setFaultReason(String reason) {
		String newFaultReason=null;
		
		// Null or blank input, e.g. three spaces which trim to length 0, is replaced by the
		// localized default reason.
		int sz = reason == null ? 0 : reason.trim().length();
		if(sz==0) {
			newFaultReason = getDefaultFaultReason();
		} else {
			newFaultReason=reason;
		}
		
		OMElement omMakeFault = null,omReason=null;
		Iterator<OMElement> itKids=null;
		if(serviceConfig != null) {
			for(itKids=serviceConfig.getChildElements();itKids.hasNext();) {
				omMakeFault=itKids.next();
				if(MAKE_FAULT.equals(omMakeFault.getLocalName())) {
					// The iterator is reused for the makefault children; the outer break below
					// stops after the first makefault whether or not it held a reason element, and
					// the field changes only when one was found.
					for(itKids=omMakeFault.getChildElements();itKids.hasNext();) {
						omReason=itKids.next();
						if(REASON.equals(omReason.getLocalName())) {
							OMAttribute omReasonAttr = omReason.getAttribute(new QName(VALUE_ATTR));
							if(omReasonAttr == null) {
								omReason.addAttribute(VALUE_ATTR, newFaultReason, null);
							} else {
								omReasonAttr.setAttributeValue(newFaultReason);
							}
							this.faultReason=newFaultReason;
							break;
						}
					}
					break;
				}
			}		
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.config.IServiceGlobalConfig#getFaultReason()
	 */
	public String getFaultReason() {
		// Lazily replaces a null or blank value with the default and keeps it in the field, so
		// later calls return the same text.
		int sz = faultReason==null ? 0 : faultReason.trim().length();
		if(sz == 0) {
			faultReason = getDefaultFaultReason();
		}
		
		return faultReason;
	}
	
	public void setServiceConfig(OMElement serviceConfig) throws Exception {
		this.serviceConfig = serviceConfig;
		// Validation also reloads both cached fields from the new tree, so they reflect the
		// element passed in.
		validateConfig();
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.config.IServiceGlobalConfig#saveConfig()
	 */
	public void saveConfig() throws PGConfigurationException {
		
		try {
			saveAxiomToFile(this.serviceConfig,getServiceConfigFile());
			// Guarded so the whole tree is only rendered to a string when tracing is on.
			if(logger.isTraceEnabled()) {
				File f = getServiceConfigFile();
				String path=f==null ? "null" : f.getAbsolutePath();
				logger.trace("0010.0032", new Object[] {path,this.serviceConfig.toString()});
			}
		} catch(Exception e) {
			// Any write failure, such as a missing directory, becomes a PGConfigurationException
			// carrying the message, the path and the root element name.
			File f = getServiceConfigFile();
			String path=f==null ? "null" : f.getAbsolutePath();
			logger.error("0010.0029",
					new Object[] {e.getMessage(),path,SERVICE_CONFIG,this.serviceConfig.getLocalName()});
			throw new PGConfigurationException(PGServiceGlobalConfig.class
					,"0010.0029"
					, new Object[] {e.getMessage(),path,SERVICE_CONFIG,this.serviceConfig.getLocalName()}
			);
		}
		
	}

	public void init() throws Exception {
		// Null makes the file location fall back to the default.
		init(null);
	}
	
	private void init(File faultConfigFile) throws Exception {
		//initialize the file from the given one or the default one
		this.serviceConfigFile= faultConfigFile;
		// A missing or unreadable file throws here, before any validation.
		serviceConfig=loadFileToAxiom(getServiceConfigFile());
		validateConfig();
		if(logger.isTraceEnabled()) {
			File f = getServiceConfigFile();
			String path=f==null ? "null" : f.getAbsolutePath();
			logger.trace("0010.0034", new Object[] {path,this.serviceConfig.toString()});
		}
	}

	
	private void validateConfig() throws PGConfigurationException {
		OMElement omMakeFault=null,omReason=null;
		Iterator<OMElement> itKids;
		
		try {
			if(serviceConfig!=null) {
				// The root must be named serviceConfig, else error 0010.0031 is logged and thrown.
				if(!SERVICE_CONFIG.equals(serviceConfig.getLocalName())) {
					logger.error("0010.0031",
							new Object[] {getServiceConfigFile().getAbsolutePath(),SERVICE_CONFIG,serviceConfig.getLocalName()});
					throw new PGConfigurationException(PGServiceGlobalConfig.class, "0010.0031"
							,new Object[] {getServiceConfigFile().getAbsolutePath(),SERVICE_CONFIG,serviceConfig.getLocalName()});						
				}
				// only the first child element is inspected
				itKids=serviceConfig.getChildElements();
				if(itKids.hasNext()) {
					omMakeFault=itKids.next();
					if(MAKE_FAULT.equals(omMakeFault.getLocalName())) {
						String boolAttr = omMakeFault.getAttributeValue(new QName(SEND_NATIVE_FAULT_ATTR));
						// parseBoolean gives false for a missing attribute or any text other than
						// true in any case, e.g. yes gives false.
						sendNativeProviderFault = Boolean.parseBoolean(boolAttr);
					}
					// The reason search runs over the children of that first child whatever its
					// name, and takes the value of the first reason element.
					for(itKids=omMakeFault.getChildElements();itKids.hasNext();) {
						omReason = itKids.next();
						if(REASON.equals(omReason.getLocalName())) {
							faultReason=omReason.getAttributeValue(new QName(VALUE_ATTR));
							break;
						}
					}
				}
			}
		} catch(PGConfigurationException pge) {
			// Rethrown as is so the root-name error is not wrapped again by the generic handler
			// below.
			throw pge;
		} catch (Exception e) { 
			// Any other failure is logged with its cause and turned into error 0010.0030.
			logger.error("0010.0030",
					new Object[] {getServiceConfigFile().getAbsolutePath(),e.getMessage()},e);
			throw new PGConfigurationException(PGServiceGlobalConfig.class, "0010.0030"
					,new Object[] {getServiceConfigFile().getAbsolutePath(),e.getMessage()});			
		}
	}
	public void destroy() {
		
	}
	
	public OMElement loadStringToAxiom(String xmlString) throws Exception {
		OMElement omElement=null;
		
		XMLStreamReader reader;
		StringReader sr = new StringReader(xmlString);
		BufferedReader br = new BufferedReader(sr);
		reader = createInputFactory().createXMLStreamReader(br);
		StAXOMBuilder builder = new StAXOMBuilder(reader);
		// Unlike loadFileToAxiom, the tree is not built eagerly here; it is read from the string
		// reader as it is accessed.
		omElement = builder.getDocumentElement();

		return omElement;
	}

	
	private OMElement loadFileToAxiom(File xmlFile) throws Exception {
		XMLStreamReader reader;
		InputStreamReader ir;
		BufferedReader br;
		StAXOMBuilder builder;
		FileInputStream fis = null;
		OMElement omElement=null;
		try {
			fis = new FileInputStream(xmlFile);
			// The reader decodes the file with the platform default charset.
			ir = new InputStreamReader(fis);
			br = new BufferedReader(ir, 1024);
			reader = createInputFactory().createXMLStreamReader(br);
			builder = new StAXOMBuilder(reader);
			omElement = builder.getDocumentElement();
			// Forces the whole tree to be parsed now, because Axiom builds lazily and the stream
			// is closed in the finally block below.
			omElement.build();
		} finally {
			if (fis != null)
				fis.close();
		}
		
		return omElement;
	}

	/**
	 * @return a StAX input factory with DTDs and external entities disabled
	 */
	private static XMLInputFactory createInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}
	
	private void saveAxiomToFile(OMElement omConfig,File xmlFile) throws Exception {
		XMLStreamWriter writer;
		FileOutputStream fos=null;
		
		
		try {
			// Truncates and overwrites any existing file.
			fos = new FileOutputStream(xmlFile);
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(fos);
			omConfig.serialize(writer);
			// Flushed before the stream is closed so buffered output reaches the file.
			writer.flush();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}


	/**
	 * @return the service configuration file, by default resources/serviceConfig.xml below synapse.home
	 */
	static File getServiceConfigFile() {
		if(serviceConfigFile == null) {
			// With synapse.home unset this resolves to resources/serviceConfig.xml under the
			// working directory; the result is cached in the static field.
			String rootDir = System.getProperty("synapse.home", ".");
			serviceConfigFile = new File(rootDir,"resources/"+SERVICE_FAULT_CONFIG_FILE);
		}
		return serviceConfigFile;
	}

	
	private static String getDefaultFaultReason() {
		// Localized text for message key 0010.0035, used whenever no reason is set.
		LocalizedMessage msg = LOG_RES.newMessage("0010.0035");
		return msg.getMessage();
	}


}
