/*
 * Decodes a Base64 string into a zip archive and turns its entries into deployment requests: at
 * most one virtual-service deploy request and any number of consumer-application update requests.
 * Either constructor stores the string and runs extractParts. That step writes the decoded bytes
 * to a temporary zip, reads every non-empty file entry into a map keyed by entry path, and sorts
 * those bytes into fields by path pattern. It then parses the composite file into an
 * ScaCompositeConfiguration, which decides which service and consumers become requests. Consumer
 * lookup depends on consumerBytes already being filled, so the order inside extractParts must be
 * kept.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.codec.binary.Base64;

public class ScaDeploymentPayload extends DeploymentPayload {
    
    /**
     * Compared case-insensitively, so "META-INF/sca-contribution.xml" also matches; its slash
     * keeps it out of the top-level VSD and jar tests.
     */
    static final String CONTRIBUTION_FILE_NAME = "meta-inf/sca-contribution.xml";
    /**
     * Prefix for consumer entries and the directory used to build each consumer's entry path, as
     * in "consumers/acme.xml".
     */
    static final String CONSUMERS_DIR_NAME = "consumers";
    
    /**
     * Outer IData key; its value must hold a nested IData under DISTRIBUTE_IN_KEY, which in turn
     * holds the Base64 zip string under CONTRIBUTION_KEY.
     */
    private static final String DISTRIBUTE_KEY = "med:distribute";
    private static final String DISTRIBUTE_IN_KEY = "med:distributeInput";
    private static final String CONTRIBUTION_KEY = "med:contributionBytes";
    
    protected static final String IP_ADDR_TAG = "ip-address";
    protected static final String FROM_ATTR = "from";
    protected static final String TO_ATTR = "to";
    protected static final String TOKENS_TAG = "tokens";
    protected static final String TOKEN_ATTR = "token";
    protected static final String CERT_TAG = "wss-cert";
    
    protected static final String PARTNER_ID = "partner-id";
    
    public static final String TOP_LEVEL_UPDATE_KEY = "med:distribute";
    
    /**
     * The Base64 text of the whole archive as received; it is kept after parsing.
     */
    String mainZipString;
    
    byte[] compositeFileBytes;
    byte[] contributionFileBytes;
    byte[] wsdlSchemaFileBytes;
    byte[] vsdFileBytes;
    
    /**
     * Keyed by full entry path such as "consumers/acme.xml", not by bare consumer name;
     * initializeConsumerRequests rebuilds that path from each component name.
     */
    Map<String, byte[]> consumerBytes;
    
    /**
     * Holds zero or one element, because initializeServiceRequest adds at most one request.
     */
    List<VirtualServiceDeployInput> serviceRequests;
    List<ConsumerApplicationUpdateInput> consumerRequests;
    
    ScaDeploymentPayload(String inZipString) throws Exception {
        initFromZipString(inZipString);
    }
    
    /**
     * Walks the nested keys med:distribute, then med:distributeInput, then med:contributionBytes;
     * a missing outer or middle IData ends construction with IllegalArgumentException. The cursor
     * is destroyed in the finally block even when that happens.
     */
    ScaDeploymentPayload(IData inData) throws Exception {
        IDataCursor csr = inData.getCursor();
        try {
            String jarString = extractJarString(csr);
            initFromZipString(jarString);
        } finally {
            csr.destroy();
        }
    }
    
    private void initFromZipString(String inZipString) throws Exception {
        if (LOG_RES.logger().isTraceEnabled()) {
            // Logs only the string's length, 0 for null or empty, so large archive text never
            // reaches the trace log.
            int len = neitherNullNorEmpty(inZipString) ? inZipString.length() : 0;
            Object[] params = new Object[] {String.valueOf(len)};
            LOG_RES.logger().trace("0050.0501", params);
        }
        setMainZipString(inZipString);
        // The collections are created here before extractParts, because assignBytesToFields and
        // the two initialize methods write into them.
        serviceRequests = new ArrayList<>();
        consumerRequests = new ArrayList<>();
        consumerBytes = new HashMap<>();
        extractParts(mainZipString);
    }
    
// THROWS
    private static String extractJarString(IDataCursor inCursor)
    throws IllegalArgumentException {
        IDataCursor inputCsr = null;
        String returnString = null;
        try {
            // Throws when med:distribute is absent; a null return means med:distribute was found
            // but had no med:distributeInput, which is reported with the same message code but the
            // inner key as parameter.
            IData inputData = extractDistributeInput(inCursor);
            if (inputData == null) {
                Object[] params = new Object[]{"update",DISTRIBUTE_IN_KEY};
                LOG_RES.logger().error("0050.0517", params);
                LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
                throw new IllegalArgumentException(msg.getMessage());
            } else {
                inputCsr = inputData.getCursor();
                // A missing med:contributionBytes is not rejected here and comes back as null.
                returnString = IDataUtil.getString(inputCsr, CONTRIBUTION_KEY);
            }

        } finally {
            if (inputCsr != null) {
                inputCsr.destroy();
            }
        }
        return returnString;
    }
    
// THROWS
    private static IData extractDistributeInput(IDataCursor inCursor)
    throws IllegalArgumentException {
        IData returnData = null;
        IData requestData = IDataUtil.getIData(inCursor, DISTRIBUTE_KEY);
        if (requestData == null) {
            Object[] params = new Object[]{"update",DISTRIBUTE_KEY};
            LOG_RES.logger().error("0050.0517", params);
            LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
            throw new IllegalArgumentException(msg.getMessage());
        } else {
            IDataCursor requestCsr = requestData.getCursor();
            try {
                returnData = IDataUtil.getIData(requestCsr, DISTRIBUTE_IN_KEY);
            } finally {
                requestCsr.destroy();
            }
        }
        
        return returnData;
    }
    
    public VirtualServiceDeployInput getVsDeployRequest() {
        // Returns the first and only service request, or null when the composite had no
        // virtual-service component.
        return serviceRequests.size() == 0 ? null : serviceRequests.get(0);
    }
    
// PROPERTIES (PRIVATE ACCESS FOR MANAGING FIELD ASSIGNMENT)
    
    String getMainZipString() {
        return mainZipString;
    }
    
    private void setMainZipString(String inString) {
        mainZipString = inString;
    }
    
    byte[] getCompositeFileBytes() {
        return compositeFileBytes;
    }
    
    private void setCompositeFileBytes(byte[] inBytes) {
        compositeFileBytes = inBytes;
    }
    
    byte[] getContributionFileBytes() {
        return contributionFileBytes;
    }
    
    private void setContributionFileBytes(byte[] inBytes) {
        contributionFileBytes = inBytes;
    }
    
    byte[] getWsdlSchemaFileBytes() {
        return wsdlSchemaFileBytes;
    }
    
    private void setWsdlSchemaFileBytes(byte[] inBytes) {
        wsdlSchemaFileBytes = inBytes;
    }
    
    byte[] getVsdFileBytes() {
        return vsdFileBytes;
    }
    
    private void setVsdFileBytes(byte[] inBytes) {
        vsdFileBytes = inBytes;
    }
    
    Set<String> getConsumerNames() {
        // Returns the map's live key view of full entry paths, not consumer names; changes to
        // consumerBytes show through it.
        return consumerBytes.keySet();
    }
    
    byte[] getConsumerBytes(String inName) {
        return consumerBytes.get(inName);
    }
    
    public static String getTopLevelKey() {
        return CONTRIBUTION_KEY;
    }
    
    VirtualServiceDeployInput getServiceRequest() {
        return serviceRequests.size() > 0 ? serviceRequests.get(0) : null;
    }
    
// INITIALIZATION METHODS
    
// THROWS
    private ZipFile stringToZip(String inString) throws Exception {
        // Opens the zip from a freshly written temp file. If opening fails, the temp file is
        // removed (when the gateway is set to delete temp artifacts) before the exception is
        // rethrown, since cleanUpZip never sees a zip that was not opened.
        File tempFile = writeBytesToZip(inString);
        ZipFile returnZip = null;
        if (tempFile != null) {
            try {
                returnZip = getZipFromFile(tempFile);
            } catch (Exception e) {
                if (shouldDeleteTempZip()) {
                    deleteTempFile(tempFile.getPath());
                }
                throw e;
            }
        }
        return returnZip;
    }
    
// THROWS
    private File writeBytesToZip(String inString) throws Exception {
        // The string is treated as Base64 text; its UTF-8 bytes are decoded to the raw zip bytes,
        // which are what get written to disk.
        byte[] rawBytes = inString.getBytes("UTF-8");
        byte[] decodedBytes = Base64.decodeBase64(rawBytes);
        FileOutputStream fos = null;
        File returnFile = null;
        try {
            // createTempFile gives a unique name with prefix "mediator" and suffix ".zip"; that
            // path later comes back from ZipFile.getName for deletion.
            File file = File.createTempFile("mediator",".zip");
            fos = new FileOutputStream(file);
            fos.write(decodedBytes);
            returnFile = file;
        } finally {
            // A failure to close the stream is only logged, so the method still returns the file
            // and the caller goes on to open it.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                Object[] params = new Object[]{"close file output stream",ioe.getClass().getName(),ioe.getLocalizedMessage()};
                LOG_RES.logger().error("0050.0508", params, ioe);
            }
        }
        return returnFile;
    }
    
// THROWS
    private static ZipFile getZipFromFile(File inFile) throws Exception {
        ZipFile returnZip = null;
        if (inFile != null) {
            returnZip = new ZipFile(inFile);
        }
        return returnZip;
    }
    
// THROWS
    private void extractParts(String inFileString) throws Exception {
        // Fills the byte fields first, then parses the composite; the service request needs
        // wsdlSchemaFileBytes and vsdFileBytes, and consumer requests need consumerBytes, all set
        // by assignBytesToFields.
        Map<String, byte[]> bytesMap = extractByteArrays(inFileString);
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {String.valueOf(bytesMap.size())};
            LOG_RES.logger().trace("0050.0502", params);
        }
        assignBytesToFields(bytesMap);
        ScaCompositeConfiguration cfg = initializeCompositeConfig();
        initializeServiceRequest(cfg);
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {String.valueOf(serviceRequests.size())};
            LOG_RES.logger().trace("0050.0503", params);
        }
        initializeConsumerRequests(cfg);
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {String.valueOf(consumerRequests.size())};
            LOG_RES.logger().trace("0050.0504", params);
        }
    }
    
// THROWS
    private Map<String, byte[]> extractByteArrays(String inFileString)
    throws Exception {
        Map<String, byte[]> returnMap = new HashMap<>();
        // The finally block closes the zip and may delete its temp file whether reading ends
        // normally or with an UncheckedIOException from entryToBytes.
        ZipFile zip = stringToZip(inFileString);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry nextEntry = entries.nextElement();
                // Directory entries are skipped, and so are entries that read as zero bytes, so an
                // empty file is treated as if absent.
                if (nextEntry.isDirectory()) {
                    continue;
                }
                byte[] nextBytes = entryToBytes(zip, nextEntry);
                if (nextBytes != null  &&  nextBytes.length > 0) {
                    // Keys are the entry names as stored in the archive, with forward slashes for
                    // nested paths.
                    returnMap.put(nextEntry.getName(), nextBytes);
                }
            }

        } finally {
            cleanUpZip(zip);
        }
        
        return returnMap;
    }
    
    /**
     * Each entry goes to the first test it matches, in the order composite, VSD, contribution,
     * WSDL jar, consumer, and entries matching none are dropped. A top-level "consumers.xml" has
     * no slash, so it is taken as the VSD and never reaches the consumer test. When two entries
     * match the same field, for example two top-level .xml files, the one iterated last wins, and
     * HashMap iteration order is not defined.
     */
    private void assignBytesToFields(Map<String, byte[]> inMap) {
        Set<Map.Entry<String, byte[]>> entries = inMap.entrySet();
        for (Map.Entry<String, byte[]> entry : entries) {
            String name = entry.getKey();
            if (nameIdentifiesComposite(name)) {
                setCompositeFileBytes(entry.getValue());
                continue;
            }
            if (nameIdentifiesVsd(name)) {
                setVsdFileBytes(entry.getValue());
                continue;
            }
            if (nameIdentifiesContribution(name)) {
                setContributionFileBytes(entry.getValue());
                continue;
            }
            if (nameIdentifiesWsdlSchemaJar(name)) {
                setWsdlSchemaFileBytes(entry.getValue());
                continue;
            }
            if (nameIdentifiesConsumer(name)) {
                consumerBytes.put(name, entry.getValue());
                continue;
            }
        }
    }
    
    private static boolean nameIdentifiesComposite(String inName) {
        boolean rc = neitherNullNorEmpty(inName);
        if (rc) {
            // Any path ending in ".composite" matches, at any depth in the archive.
            rc = inName.endsWith(".composite");
        }
        return rc;
    }
    
    private static boolean nameIdentifiesVsd(String inName) {
        boolean rc = neitherNullNorEmpty(inName);
        if (rc) {
            // any XML file at the top level of the archive is taken as the VSD
            rc = inZipHome(inName) && inName.endsWith(".xml");
        }
        return rc;
    }
    
    private static boolean nameIdentifiesContribution(String inName) {
        return CONTRIBUTION_FILE_NAME.equalsIgnoreCase(inName);
    }
    
    /**
     * A ".jar" entry matches only at the archive root; "lib/x.jar" has a slash and is dropped.
     */
    private static boolean nameIdentifiesWsdlSchemaJar(String inName) {
        boolean rc = neitherNullNorEmpty(inName);
        if (rc) {
            rc = inZipHome(inName) && inName.endsWith(".jar");
        }
        return rc;
    }
    
    private static boolean nameIdentifiesConsumer(String inName) {
        boolean rc = neitherNullNorEmpty(inName);
        if (rc) {
            // The prefix test has no slash, so "consumersX/a.xml" also matches, but only paths
            // built by augmentConsumerFileName are ever looked up.
            rc = inName.startsWith(CONSUMERS_DIR_NAME) && inName.endsWith(".xml");
        }
        return rc;
    }
    
    private static boolean inZipHome(String inName) {
        assert inName != null;
        // Zip entry names use "/" as separator, so a name without one lies at the archive root.
        return !inName.contains("/");
    }
    
// THROWS
    private ScaCompositeConfiguration initializeCompositeConfig()
    throws DatatypeConfigurationException, XMLStreamException {
        // compositeFileBytes is set only when the archive has a non-empty ".composite" entry.
        OMElement compositeElem = bytesToXml(compositeFileBytes);
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[]{compositeElem};
            LOG_RES.logger().trace("0050.0505", params);
        }
        // All decisions about which service and consumers exist come from this configuration, not
        // from which files were found in the archive.
        ScaCompositeConfiguration returnCfg = new ScaCompositeConfiguration(compositeElem);
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[]{returnCfg.inspect()};
            LOG_RES.logger().trace("0050.0506", params);
        }
        return returnCfg;
    }

    private void initializeServiceRequest(ScaCompositeConfiguration inCfg) {
        // Copies name, key, VSD schema version and modification date from the component; the date
        // becomes the request's deploy date.
        VirtualServiceDeployInput request = new VirtualServiceDeployInput();
        VirtualServiceComponent vsComponent = inCfg.getVirtualServiceComponent();
        if (vsComponent != null) {
            request.setName(vsComponent.getName());
            request.setKey(vsComponent.getKey());
            request.setVsdSchemaVersion(vsComponent.getVsdSchemaVersion());
            request.setDeployDate(vsComponent.getModificationDate());
            // The WSDL/schema jar is optional; when absent or empty the request simply carries no
            // WSDL bytes.
            if (neitherNullNorEmpty(wsdlSchemaFileBytes)) {
                request.setWsdlBytes(wsdlSchemaFileBytes);
            }
            // The VSD bytes are decoded as UTF-8 text regardless of any encoding declared inside
            // the XML.
            request.setVsdString(new String(vsdFileBytes, StandardCharsets.UTF_8));
            serviceRequests.add(request);
        } else {
            // With no virtual-service component the list stays empty, and both request getters
            // return null.
            LOG_RES.logger().info("0050.0507");
        }
    }
    
// THROWS
    private void initializeConsumerRequests(ScaCompositeConfiguration inCfg)
    throws DatatypeConfigurationException, XMLStreamException,
            IllegalArgumentException {
        List<ConsumerApplicationComponent> allComps =
                inCfg.getConsumerApplicationComponents();
        // Each consumer named in the composite must have a matching non-empty file; one missing
        // file throws IllegalArgumentException and aborts the whole payload, even if earlier
        // consumers were parsed. For name "acme" the lookup key is "consumers/acme.xml".
        for (ConsumerApplicationComponent nextComp : allComps) {
            String nextName = nextComp.getName();
            String longName = augmentConsumerFileName(nextName);
            byte[] nextBytes = consumerBytes.get(longName);
            if (neitherNullNorEmpty(nextBytes)) {
                OMElement consumerElem = bytesToXml(nextBytes);
                ConsumerApplicationUpdateInput nextRequest = elemToCaRequest(consumerElem);
                if (nextRequest != null) {
                    consumerRequests.add(nextRequest);
                }
            } else {
                Object[] params = new Object[]{longName,nextName};
                LOG_RES.logger().error("0050.0509", params);
                LocalizedMessage exceptMsg = LOG_RES.newMessage("0050.0509", params);
                throw new IllegalArgumentException(exceptMsg.getMessage());
            }
        }
    }
    
// THROWS
    private static OMElement bytesToXml(byte[] inBytes) throws XMLStreamException {
        OMElement returnElem = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
            // External entity support is turned off on the factory before the reader is created,
            // so entity references to outside resources are not resolved while parsing.
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader parser = factory.createXMLStreamReader(bais);
            StAXOMBuilder builder = new StAXOMBuilder(parser);
            // Returns the root element of the parsed document; parse errors are logged with the
            // "parse XML bytes" context and rethrown unchanged.
            returnElem = builder.getDocumentElement();
            return returnElem;
        } catch (XMLStreamException xse) {
            Object[] params = new Object[]{
                "parse XML bytes", xse.getClass().getName(), xse.getLocalizedMessage()
            };
            LOG_RES.logger().error("0050.0508", params, xse);
            throw xse;
        }
    }
    
    private static String augmentConsumerFileName(String inConsumerName) {
        return CONSUMERS_DIR_NAME + "/" + inConsumerName + ".xml";
    }
    
// THROWS
    private static ConsumerApplicationUpdateInput elemToCaRequest(OMElement inElem)
    throws DatatypeConfigurationException {
        // Key and name come from unqualified attributes on the root element, and either may be
        // null when absent. Each helper below only sets a value it finds, so missing parts leave
        // the request's defaults.
        ConsumerApplicationUpdateInput returnRequest = new ConsumerApplicationUpdateInput();
        returnRequest.setKey(getAttributeValue(inElem, "key"));
        returnRequest.setName(getAttributeValue(inElem, "name"));
        partnerIdoRequest(inElem, returnRequest);
        createDateToRequest(inElem, returnRequest);
        modDateToRequest(inElem, returnRequest);
        ipsToRequest(inElem, returnRequest);
        tokensToRequest(inElem, returnRequest);
        certificateToRequest(inElem, returnRequest);
        return returnRequest;
    }
    
    private static void partnerIdoRequest(OMElement inElem,
            ConsumerApplicationUpdateInput returnRequest) {
        // Only the first direct child named partner-id is used, and only if its text is not empty.
        OMElement parnterIDElem = extractPartnerId(inElem);
        if (parnterIDElem != null) {
            String partnerID = parnterIDElem.getText();
            if (neitherNullNorEmpty(partnerID)) {
                returnRequest.setPartnerid(partnerID);
            }
        }
    }
    
    private static OMElement extractPartnerId(OMElement inElem) {
        OMElement partnerElement = null;
        // Matches on local name only, so a partner-id element in any namespace is accepted.
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                String childTag = nextElem.getLocalName();
                if (childTag.equals(PARTNER_ID)) {
                    partnerElement = nextElem;
                    break;
                }
            }
        }
        return partnerElement;
    }
    
// THROWS
    private static void createDateToRequest(OMElement inElem,
            ConsumerApplicationUpdateInput inRequest)
    throws DatatypeConfigurationException {
        // The calendar is set only when stringToCalendar returns non-null, so a missing "created"
        // attribute leaves the field unset.
        String dateStr = getAttributeValue(inElem, "created");
        XMLGregorianCalendar elemCal = stringToCalendar(dateStr);
        if (elemCal != null) {
            inRequest.setCreated(elemCal);
        }
    }
    
// THROWS
    private static void modDateToRequest(OMElement inElem,
            ConsumerApplicationUpdateInput inRequest)
    throws DatatypeConfigurationException {
        String dateStr = getAttributeValue(inElem, "modified");
        XMLGregorianCalendar elemCal = stringToCalendar(dateStr);
        if (elemCal != null) {
            inRequest.setModified(elemCal);
        }
    }
    
    private static void ipsToRequest(OMElement inElem,
            ConsumerApplicationUpdateInput inRequest) {
        List<OMElement> ipList = extractGrandChildren(inElem, IP_ADDR_TAG);
        for (OMElement nextElem : ipList) {
            String from = getAttributeValue(nextElem, FROM_ATTR);
            if (neitherNullNorEmpty(from)) {
                String to = getAttributeValue(nextElem, TO_ATTR);
                if (neitherNullNorEmpty(to)) {
                    inRequest.addIpAddress(from + "-" + to);
                } else {
                    inRequest.addIpAddress(from);
                }
            }
        }
    }
    
    private static void tokensToRequest(OMElement inElem,
            ConsumerApplicationUpdateInput inRequest) {
        // Each element inside a tokens child contributes its text as one identification token;
        // empty text is skipped.
        List<OMElement> tokensList = extractGrandChildren(inElem, TOKENS_TAG);
        for (OMElement nextElem : tokensList) {
            String tokenString = nextElem.getText();
            if (neitherNullNorEmpty(tokenString)) {
                inRequest.addIdentificationToken(tokenString);
            }
        }
    }
    
    /**
     * Collects children of children: for each direct child whose local name matches, all of its
     * element children are added in document order. Several matching children all contribute, and
     * text or comment nodes are ignored.
     */
    private static List<OMElement> extractGrandChildren(OMElement inElem, String inTagToMatch) {
        List<OMElement> returnList = new ArrayList<>();
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                String childTag = nextElem.getLocalName();
                if (childTag.equals(inTagToMatch)) {
                    Iterator tokenIter = nextElem.getChildren();
                    while (tokenIter.hasNext()) {
                        Object nextObj = tokenIter.next();
                        if (nextObj instanceof OMElement) {
                            returnList.add((OMElement) nextObj);
                        }
                    }
                }
            }
        }
        return returnList;
    }
    
    private static void certificateToRequest(OMElement inElem,
            ConsumerApplicationUpdateInput inRequest) {
        // Only the first direct wss-cert child counts; its text is stored as given, with no
        // decoding or validation here.
        OMElement certElem = extractCertificate(inElem);
        if (certElem != null) {
            String certString = certElem.getText();
            if (neitherNullNorEmpty(certString)) {
                inRequest.setCertificateString(certString);
            }
        }
    }
    
    /**
     * Collects every wss-cert child but returns only the first, or null when there is none.
     */
    private static OMElement extractCertificate(OMElement inElem) {
        List<OMElement> returnList = new ArrayList<>();
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                String childTag = nextElem.getLocalName();
                if (childTag.equals(CERT_TAG)) {
                    returnList.add(nextElem);
                }
            }
        }
        return returnList.size() > 0 ? returnList.get(0) : null;
    }
    
    private static String getAttributeValue(OMElement inElem, String inAttrName) {
        // An empty namespace URI means only attributes without a namespace prefix match.
        QName attrQname = new QName("", inAttrName);
        OMAttribute attr = inElem.getAttribute(attrQname);
        return attr == null ? null : attr.getAttributeValue();
    }
    
// HELPER METHODS
    
    private static byte[] entryToBytes(ZipFile inFile, ZipEntry inEntry) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is = inFile.getInputStream(inEntry);
            // Reads in 4096-byte chunks until read returns -1. An entry of 10000 bytes takes three
            // chunks of 4096, 4096 and 1808 bytes.
            byte[] buff = new byte[4096];
            boolean done = false;
            int actuallyRead = 0;
            while (false == done) {
                actuallyRead = is.read(buff);
                if (actuallyRead == -1) {
                    done = true;
                    break;
                }
                baos.write(buff, 0, actuallyRead);
            }
        } catch (IOException ioe) {
            Object[] params = new Object[]{"read zip entry",ioe.getClass().getName(),ioe.getLocalizedMessage()};
            LOG_RES.logger().error("0050.0508", params, ioe);
            // The IOException is logged and then rethrown unchecked, which stops the loop in
            // extractByteArrays; its finally block still cleans up the zip.
            throw new UncheckedIOException(ioe);
        }
        return baos.toByteArray();
    }
    
    private static void cleanUpZip(ZipFile inZip) {
        if (inZip != null) {
            // The zip is closed before its file is deleted, since deleting a file that is still
            // open can fail on some platforms.
            closeZip(inZip);
            if (shouldDeleteTempZip()) {
                // ZipFile.getName gives the path the zip was opened from, here the temp file
                // written by writeBytesToZip.
                deleteTempFile(inZip.getName());
            }
        }
    }
    
    private static boolean shouldDeleteTempZip() {
        // The gateway setting decides whether temp archives are removed; when it is off, the files
        // stay in the temp directory.
        return PolicyGateway.getInstance().getDeleteTempArtifacts();
    }
    
    private static void closeZip(ZipFile inZip) {
        try {
            inZip.close();
        } catch (IOException ioe) {
            Object[] params = new Object[]{"close zip file",ioe.getClass().getName(),ioe.getLocalizedMessage()};
            LOG_RES.logger().error("0050.0508", params, ioe);
        }
    }
    
    private static void deleteTempFile(String inName) {
        if (neitherNullNorEmpty(inName)) {
            try {
                File targetFile = new File(inName);
                // File.delete reports failure by returning false rather than throwing; that case
                // is only logged as a warning.
                if (targetFile.delete()) {
                    LOG_RES.logger().debug("0050.0518", new Object[] {inName});
                } else {
                    LOG_RES.logger().warn("0050.0519", new Object[] {inName});
                }
            } catch (SecurityException se) {
                // A SecurityException is logged and not rethrown, so a failed cleanup never fails
                // the deployment.
                Object[] params = new Object[]{"delete file("+inName+")",se.getClass().getName(),se.getLocalizedMessage()};
                LOG_RES.logger().error("0050.0508", params, se);
            }
        }
    }
}
