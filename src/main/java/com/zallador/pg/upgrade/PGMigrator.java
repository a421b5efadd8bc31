/*
 * Runs as one migrator in an installation upgrade. migrate takes the old and new installation
 * directories and, in order, merges old pg-config.properties values into the new file, removes a
 * cache configuration file, and moves each virtual service definition under proxies into a folder
 * named after its service key. That move builds a map from old folder name to key. The map is then
 * used to rewrite the registered-consumer and alias-association XML files so they refer to
 * services by key. Files are backed up before they change, most errors become migration events
 * rather than exceptions, and the nested holder classes supply the JAXB root elements for those
 * XML lists.
 */
package com.zallador.pg.upgrade;

import com.zallador.pg.init.MediatorFacilitiesBundle;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PGMigrator extends MigrationBase {

	/**
	 * The shared bundle from which every recorded and formatted message in this class is looked up
	 * by key.
	 */
	public static final ResourceBundle MSG_BUNDLE_CLASS = new MediatorFacilitiesBundle();

	/**
	 * Reads the source and destination directories from the installation data, then runs the three
	 * steps in a fixed order.
	 */
	@Override
	public void migrate(IData inputData) throws MigrationException {
		String migratorName = migratorBean.getName();
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String oldInstallationDir = installationData.getSrcDir();
		String newInstallationDir = installationData.getDestDir();
		installationData.getSrcVersion();
		// The properties merge needs both directories; the other two steps work only on the new
		// installation. migrateProperties and migrateMediatorCacheConfig catch every exception
		// themselves, so a failure in either one does not stop the virtual-service step.
		migrateProperties(migratorName,oldInstallationDir,newInstallationDir);
		migrateMediatorCacheConfig(migratorName,newInstallationDir);
		migrateVsToSupportVersion(migratorName,newInstallationDir);
	}

	/**
	 * Backs up the new installation's pg-config.properties, merges it through MergeProperty and
	 * adds a success event. Any exception, including the RuntimeException that MergeProperty
	 * throws on I/O failure, becomes a failed migration event instead.
	 */
	private void migrateProperties(String migratorName,String oldInstallationDir,String newInstallationDir){
		try {

			String pgConfigPropertiesRelativePath = "packages"+File.separator+"WmMediator"+File.separator+"config"+File.separator+"resources"+File.separator+"pg-config.properties";
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0751");
			File srcPgConfigProperties = new File(oldInstallationDir+File.separator+pgConfigPropertiesRelativePath);
			File destPgConfigProperties = new File(newInstallationDir+File.separator+pgConfigPropertiesRelativePath);
			// The backup is taken before the merge overwrites the destination file.
			MigrationUtil.backup(destPgConfigProperties);
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0752");
			MergeProperty(srcPgConfigProperties,destPgConfigProperties);
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0749");
			MigrationEvent event = new MigrationEvent(migratorName, MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "0010.0750"),
					MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "0010.0749"));
			MigrationApp.addMigrationEvent(event);
		} catch (Exception e) {
			MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(),
					false, e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(event);
			boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
			if (!continueOnError)
				return;
		}
	}

	/**
	 * Backs up and then deletes the cache configuration file under config/Caching in the new
	 * installation; when that file is absent, nothing is deleted.
	 */
	private void migrateMediatorCacheConfig(String migratorName,String newInstallationDir){
		try{
			File cacheConfigFile = new File(newInstallationDir+File.separator+"config"+File.separator+"Caching"+File.separator+"ZallaDor-IS-Mediator.xml");

			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0755");
			MigrationUtil.backup(cacheConfigFile);
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0756");
			if (cacheConfigFile.exists()){
				cacheConfigFile.delete();
			}
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0753");
			MigrationEvent event = new MigrationEvent(migratorName, MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "0010.0754"),
					MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "0010.0753"));
			MigrationApp.addMigrationEvent(event);
		}catch(Exception e) {
			MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(),
					false, e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(event);
			boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
			if (!continueOnError)
				return;
		}
	}

	/**
	 * Only keys present in both files change: each takes the old installation's value, keys found
	 * only in the old file are dropped, and keys found only in the new file keep their values.
	 * Example: source {a=1, b=2} and destination {a=9, c=3} give destination {a=1, c=3}. store
	 * rewrites the whole file, so its original comments and key order are lost.
	 */
	private void MergeProperty(File source,File Destination)  {
		Properties srcProperties = new Properties();	 
		Properties destProperties = new Properties();
		try {
			// Both readers open before anything is written. A missing source or destination file
			// raises an IOException, which is rethrown as a RuntimeException and leaves the
			// destination untouched.
			try (FileReader srcReader = new FileReader(source); FileReader destReader = new FileReader(Destination)) {
				srcProperties.load(srcReader);
				destProperties.load(destReader);
			}

			for (Object key : srcProperties.keySet()) {
				if (destProperties.containsKey(key)) {
					destProperties.put(key, srcProperties.get(key));
				}
			}
			try (FileWriter writer = new FileWriter(Destination)) {
				destProperties.store(writer, "");
			}
		}catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void DeleteCacheConfigFile(File copiedMediatorCacheConfig)
	{
		copiedMediatorCacheConfig.delete();
	}

	/**
	 * listFiles returns null when the path is not a directory or cannot be read; returning an
	 * empty array lets the loops below skip such paths, for example a missing proxies folder.
	 */
	private static File[] listOrEmpty(File folder) {
		File[] files = folder.listFiles();
		return files != null ? files : new File[0];
	}

	/**
	 * Moves each definition file found in each folder under proxies into a folder named after its
	 * service key. Example: proxies/ctxOrders/ctxOrders.xml, whose first service element has
	 * cs_service_key="uddi:abc", becomes proxies/abc/abc.xml with vs_key="abc", and uddiKeyMap
	 * gains ctxOrders to abc. The map is then handed to both XML rewrites.
	 */
	private void migrateVsToSupportVersion(String migratorName,String newInstallationDir){ /* eg proxies/virtualservice/context+name/context+name.xml*/
		// Keyed by the old folder name, not the file name, so when one folder holds several files
		// the last one read wins.
		HashMap<String, String> uddiKeyMap = new HashMap<String, String>();

		String proxyPathStr = "packages"+File.separator+"WmMediator"+File.separator+"config"+File.separator+"proxies";
		File proxyPathFile = new File(newInstallationDir+File.separator+proxyPathStr);
		for (File vsFolder : listOrEmpty(proxyPathFile)) {/* one folder per virtual service*/
			// Every file in the folder overwrites this flag, so only the last file's outcome
			// decides whether the old folder is deleted below.
			boolean vsVersionUpdateStatus = false;
			for (File vsdFile : listOrEmpty(vsFolder)) {
				// The backup sits beside the original in the same folder; the folder listing was
				// taken earlier, so this pass never processes the .bak copy.
				File backupVSDFile = new File(vsdFile.getAbsolutePath()+".bak");
				File updatedFolder = null;
				File updatedVSDFile = null;
				try {/* backup vsd file */
					MigrationUtil.backup(vsdFile,backupVSDFile);
					// Stays empty when the service element has no cs_service_key attribute. The
					// target folder then resolves to the proxies folder itself, and mkdir fails
					// because that folder exists. The original file is kept, and the map gets an
					// empty key, which both rewrites ignore.
					String uddiKey ="";

					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					/* no external entities or DTDs are resolved while parsing */
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(vsdFile);
					NodeList serviceNodeList = doc.getElementsByTagName("service");
					// Only the first service element is used. In a file without one, getAttributes
					// throws, and the file goes down the restore path in the catch block.
					Node serviceNode = serviceNodeList.item(0);
					NamedNodeMap attributes = serviceNode.getAttributes();
					for(int attrIndex =0; attrIndex<attributes.getLength(); attrIndex++) {
						Node theAttribute = attributes.item(attrIndex);
						if (theAttribute.getNodeName().equals("cs_service_key")) {
							uddiKey = theAttribute.getNodeValue();
							break;
						}
					}
					// replace removes every occurrence of uddi:, not only a leading one; uddi:abc
					// becomes abc.
					uddiKey = uddiKey.replace("uddi:","");
					MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0859",vsFolder.getName());
					// The folder name is mapped to the stripped key, which is also set as vs_key
					// on the service element in the in-memory document before it is written out.
					uddiKeyMap.put(vsFolder.getName(), uddiKey);
					((Element)serviceNode).setAttribute("vs_key",uddiKey);
					updatedFolder = new File(vsFolder.getParent()+File.separator+uddiKey);
					// mkdir returns false when the folder already exists, for example when a
					// second definition carries the same key. The status then stays false, nothing
					// is written, and the original file is kept.
					vsVersionUpdateStatus = updatedFolder.mkdir();
					if (vsVersionUpdateStatus) {
						// The new definition is written as key.xml inside the new key folder, next
						// to the other service folders.
						updatedVSDFile = new File(vsFolder.getParent()+File.separator+uddiKey+File.separator+uddiKey+".xml");
						TransformerFactory transformerFactory = TransformerFactory.newInstance();
						// A transformer created without a stylesheet copies the DOM unchanged, so
						// the output differs from the input only by the vs_key attribute and
						// serialization details.
						Transformer transformer = transformerFactory.newTransformer();
						DOMSource source = new DOMSource(doc);
						StreamResult result = new StreamResult(updatedVSDFile);
						transformer.transform(source, result);
						// The write counts as successful if the file exists afterwards.
						vsVersionUpdateStatus = updatedVSDFile.exists();
					}
					if (vsVersionUpdateStatus) {
						// The original is deleted only after its replacement exists, so a failed
						// write never loses the definition.
						vsVersionUpdateStatus = vsdFile.delete();
					}
					// On this path the backup is no longer needed, including when mkdir failed and
					// the original was left alone.
					if (backupVSDFile.exists()){
						backupVSDFile.delete();
					}
				} catch (Exception e) {
					// Rollback runs only if the backup was made: partial output is removed, the
					// original is deleted, and it is then copied back from the .bak file. A failed
					// copy is reported as its own event, and the original exception is reported in
					// every case.
					vsVersionUpdateStatus = false; /* vs update was not successful*/
					if (backupVSDFile.exists()) {
						if (updatedVSDFile != null && updatedVSDFile.exists()) {/* remove the partially created virtual service file*/
							updatedVSDFile.delete();
						}
						if (updatedFolder != null && updatedFolder.exists()) {/* remove the partially created virtual service folder*/
							updatedFolder.delete();
						}					
						vsdFile.delete();
						try {/* restore the original file from the backup*/
							MigrationUtil.backup(backupVSDFile,vsdFile);
							backupVSDFile.delete();
						} catch (IOException e1) {
							MigrationEvent event = new MigrationEvent(migratorName, e1.getLocalizedMessage(), e1.getLocalizedMessage(),
									false, e1.getLocalizedMessage(), e1);
							MigrationApp.addMigrationEvent(event);
						}
					}
					MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(), false,
							e.getLocalizedMessage(), e);
					MigrationApp.addMigrationEvent(event);
				}
			}
			// File.delete removes only an empty directory, so leftovers such as a .bak from a
			// failed restore keep the old folder in place even when the status is true.
			if (vsVersionUpdateStatus){
				vsFolder.delete();
			}
		}
		MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0860");
		// The registered-consumer file is rewritten before the alias file; each has its own backup
		// and restore, so a failure in one does not undo the other.
		migrateRegisterNamesXML(migratorName,newInstallationDir,uddiKeyMap);
		migrateServiceAliasAssoXML(migratorName,newInstallationDir,uddiKeyMap);
	}

	/**
	 * Rewrites service-alias-association.xml so each alias lists its services by key. Every
	 * service name that has a non-empty value in uddiKeyMap is replaced in place, and the others
	 * are kept. Example: an alias with [ctxOrders, other] and the map entry ctxOrders to abc
	 * becomes [abc, other]. When the file is absent, only the start and end messages are recorded.
	 */
	private void migrateServiceAliasAssoXML(String migratorName,String newInstallationDir,HashMap<String, String> uddiKeyMap){
		File serviceAliasFile = null;
		File backupFile = null;
		try{
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0861");
			String serviceAliasPath =File.separator+"packages"+File.separator+"WmMediator"+File.separator+"config"+File.separator+"resources"+File.separator+"aliases"+File.separator+"service-alias-association.xml";
			serviceAliasFile = new File(newInstallationDir+serviceAliasPath);
			if(serviceAliasFile.exists()){
				String backupFilePath = File.separator+"packages"+File.separator+"WmMediator"+File.separator+"config"+File.separator+"resources"+File.separator+"aliases"+File.separator+"service-alias-association.xml.bak";
				backupFile = new File(newInstallationDir+backupFilePath);
				MigrationUtil.backup(serviceAliasFile,backupFile);
				JAXBContext ctx = JAXBContext.newInstance(AliasesNamesHolder.class);
				Unmarshaller unmarshaller = ctx.createUnmarshaller();
				List<AssociatedServiceNames> names = new ArrayList<AssociatedServiceNames>();
				// Each associatedServiceNames child of the aliases root becomes one entry in
				// names.
				readUsingStAX(serviceAliasFile, names, unmarshaller,"aliases");
				for (AssociatedServiceNames serviceName : names) {
					ListIterator<String> it = serviceName.getAllServices().listIterator();
					while (it.hasNext()) {
						String uddiValue = uddiKeyMap.get(it.next());
						if (uddiValue != null && !uddiValue.isEmpty()) {
							// remove drops the element just returned by next, and add inserts the
							// key at the same position, so order is kept and iteration continues
							// with the following name.
							it.remove();
							it.add(uddiValue);
						}
					}
				} 
				Marshaller marshaller = ctx.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				// Overwrites the original file in place; the backup is kept until this write
				// succeeds so the catch block can restore from it.
				writeAssosiateServiceName(names, serviceAliasFile, marshaller);
				if (backupFile.exists()){
					backupFile.delete();
				}
			}
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0862");
		}catch(Exception e){
			// Restoring needs both the backup and the original to exist; an exception thrown
			// before the backup was taken leaves backupFile null, so only the event is added.
			if (backupFile != null && backupFile.exists() && serviceAliasFile != null && serviceAliasFile.exists()) {/* restore the original file from the backup*/
				serviceAliasFile.delete();
				try {
					MigrationUtil.backup(backupFile,serviceAliasFile);
					backupFile.delete();
				} catch (IOException e1) {
					MigrationEvent event = new MigrationEvent(migratorName, e1.getLocalizedMessage(), e1.getLocalizedMessage(),
							false, e1.getLocalizedMessage(), e1);
					MigrationApp.addMigrationEvent(event);
				}
			}
			MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(), false,
					e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(event);
		}
	}

	/**
	 * Follows the same backup, rewrite and restore pattern as the alias file, applied to
	 * registeredNames.xml. Each entry's single service name is replaced by its key when uddiKeyMap
	 * holds a non-empty value for it, and the whole list is written back under a services root.
	 */
	private void migrateRegisterNamesXML(String migratorName,String newInstallationDir,HashMap<String, String> uddiKeyMap){
		File consumersPathFile =null;
		File backupFile = null;
		try{
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0861");
			String consumersPath =File.separator+"packages"+File.separator+"WmMediator"+File.separator+"config"+File.separator+"resources"+File.separator+"consumers"+File.separator+"registeredNames.xml";
			consumersPathFile = new File(newInstallationDir+consumersPath);
			if(consumersPathFile.exists()){
				String backupFilePath = File.separator+"packages"+File.separator+"WmMediator"+File.separator+"config"+File.separator+"resources"+File.separator+"consumers"+File.separator+"registeredNames.xml.bak";
				backupFile = new File(newInstallationDir+backupFilePath);
				MigrationUtil.backup(consumersPathFile,backupFile);
				// Built from the holder class, so the context also knows the entry type;
				// readUsingStAX needs that to unmarshal children one at a time, and the marshaller
				// needs it to write the holder.
				JAXBContext ctx = JAXBContext.newInstance(ServicesHolder.class);
				Unmarshaller unmarshaller = ctx.createUnmarshaller();
				List<RegisteredConsumerNames> names = new ArrayList<RegisteredConsumerNames>();
				readUsingStAX(consumersPathFile, names, unmarshaller,"services");
				for (RegisteredConsumerNames consumerNames : names) {
					String uddiValue = uddiKeyMap.get(consumerNames.getServiceName());
					if (uddiValue != null && !uddiValue.isEmpty()) {
						consumerNames.setServiceName(uddiValue);
					}
				} 
				Marshaller marshaller = ctx.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				writeRegisterdConsumerName(names, consumersPathFile, marshaller);
				if (backupFile.exists()){
					backupFile.delete();
				}
			}
			MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "0010.0862");
		}catch(Exception e){
			if (backupFile != null && backupFile.exists() && consumersPathFile != null && consumersPathFile.exists()) {/* restore the original file from the backup*/
				consumersPathFile.delete();
				try {
					MigrationUtil.backup(backupFile,consumersPathFile);
					backupFile.delete();
				} catch (IOException e1) {
					MigrationEvent event = new MigrationEvent(migratorName, e1.getLocalizedMessage(), e1.getLocalizedMessage(),
							false, e1.getLocalizedMessage(), e1);
					MigrationApp.addMigrationEvent(event);
				}
			}
			MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(), false,
					e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(event);
		}
	}

	/**
	 * Unmarshals the children of a root element one by one into population. A filtered reader that
	 * passes only start elements checks that the first element is named elementName; if it is not,
	 * nothing is added. Each peek on the filtered reader advances the underlying reader to the
	 * next start element, and unmarshal on that underlying reader consumes the whole child
	 * subtree. The loop therefore yields one object per direct child until no start element
	 * remains.
	 */
	private void readUsingStAX(File dataFile, Collection population, Unmarshaller unmarshaller, String elementName) throws Exception {

		XMLInputFactory xif = XMLInputFactory.newInstance();        
		/* no external entities are resolved while reading */
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		FileInputStream fip = new FileInputStream(dataFile);
		XMLEventReader xer = null;
		XMLEventReader fer = null;
		try {
		xer = xif.createXMLEventReader(fip);
		EventFilter filter = new EventFilter() {
			@Override
			public boolean accept(XMLEvent event) {
				return event.getEventType() == XMLStreamConstants.START_ELEMENT;
			}
		};
		fer = xif.createFilteredReader(xer,filter);
		// The first start element is the document root; the cast holds because the filter passes
		// only start elements.
		StartElement firstEl = (StartElement)fer.nextEvent();
		if (firstEl != null && firstEl.getName().getLocalPart().equals(elementName)) {
			while (fer.peek() != null) {
				// The context picks the unmarshalled type by matching the element name against the
				// root elements it knows.
				Object o = unmarshaller.unmarshal(xer);
				population.add(o);
			}
		}
		} finally {
			// The readers are closed before the stream, and the stream is closed even when reader
			// creation or unmarshalling fails.
			if (fer != null) fer.close();
			if (xer != null) xer.close();
			fip.close();
		}
	}

	/**
	 * Wraps the list in an AliasesNamesHolder so it is written under an aliases root, replacing
	 * the file's contents; a null list writes nothing. Marshalling errors are rethrown unchecked,
	 * and the calling method's catch turns them into a restore and a failed event.
	 */
	public void writeAssosiateServiceName(List<AssociatedServiceNames> allAssco, File namesFileStore,
			Marshaller marshaller) {
		if (allAssco != null) {
			AliasesNamesHolder holder = new AliasesNamesHolder();
			holder.allNames = allAssco;
			try {
				marshaller.marshal(holder, namesFileStore);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Works like the alias writer, but writes a services root with registeredNames elements.
	 */
	public void writeRegisterdConsumerName(List<RegisteredConsumerNames> names, File namesFileStore,
			Marshaller marshaller) {
		if (names != null) {
			ServicesHolder holder = new ServicesHolder();
			holder.allNames = names;
			try {
				marshaller.marshal(holder, namesFileStore);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 * JAXB root for the registered-consumer file; each collection entry becomes a registeredNames
	 * element. The no-arg constructor, which JAXB requires, starts with a HashSet, but the writer
	 * above replaces it with the caller's list, so the output keeps list order.
	 */
	@XmlType(name = "")
	@XmlRootElement(name = "services")
	public static class ServicesHolder {

		@XmlElement(name = "registeredNames")
		Collection<RegisteredConsumerNames> allNames;

		public ServicesHolder() {
			allNames = new HashSet<RegisteredConsumerNames>();
		}

		public ServicesHolder(Collection<RegisteredConsumerNames> names) {
			this.allNames = names;
		}
	}

	/**
	 * JAXB root for the alias file, with each entry written as an associatedServiceNames element;
	 * it follows the same constructor and list rules as ServicesHolder.
	 */
	@XmlType(name = "")
	@XmlRootElement(name = "aliases")
	public static class AliasesNamesHolder {

		@XmlElement(name = "associatedServiceNames")
		Collection<AssociatedServiceNames> allNames;

		public AliasesNamesHolder() {
			allNames = new HashSet<AssociatedServiceNames>();
		}

		public AliasesNamesHolder(Collection<AssociatedServiceNames> names) {
			this.allNames = names;
		}
	}
}
