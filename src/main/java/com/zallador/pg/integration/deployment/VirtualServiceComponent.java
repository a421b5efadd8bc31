package com.zallador.pg.integration.deployment;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * Class that represents virtual service information in a service assembly. 
 */
public class VirtualServiceComponent {
	// Get our localized log stuff.
	static PGLoggingResources LOG_RES = new PGLoggingResources(ScaDeploymentPayload.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	/**
	 * Attribute and child-element local names looked up in a service-assembly component element.
	 */
	private static final String NAME_ATTR = "name";
	private static final String TARGET_ATTR = "target";
	
	private static final String SVC_TAG = "service";
	private static final String SVC_KEY_TAG = "serviceKey";
	private static final String VSD_VERSION_TAG = "vsdSchemaVersion";
	private static final String MOD_DATE_TAG = "modifiedDate";
	private static final String REG_NAMES_ATTR_NAME = "registeredNames";
	
	/**
	 * Our string identifier.
	 */
	protected String name;

	/**
	 *  The WM key.
	 */
	protected String key;
	
	/**
	 * Version of the VSD-schema used by the exported VSD.
	 */
	protected String vsdSchemaVersion;

	/**
	 * The name of the matching registered-consumers 
	 * component in the service-assembly document.
	 */
	protected String regConsumersCompName;

	/**
	 * Date the VS that the exported VSD matches 
	 * was last modified.
	 */
	protected XMLGregorianCalendar modificationDate;

	/**
	 * Standard ctor.
	 * 
	 * @param inElem The OM element that we'll parse to acquire the values we'll be storing.
	 * @throws DatatypeConfigurationException Thrown when unable to create
	 * a valid calendar value for the date.
	 */
	public VirtualServiceComponent(OMElement inElem) throws DatatypeConfigurationException {
		// All fields are filled here, so a modified date that cannot be converted makes
		// construction fail.
		extractParts(inElem);
	}
	
	/**
	 * Getter.
	 * @return The name.
	 */
	public String getName() {
		return this.name;
	}
	
	
	/**
	 * Set the name value.
	 * @param inName The new name.
	 */
	private void setName(String inName) {
		this.name = inName;
	}

	/**
	 * Getter.
	 * @return The key.
	 */
	public String getKey() {
		return this.key;
	}
	
	
	/**
	 * Set the key value.
	 * @param inKey The new key.
	 */
	private void setKey(String inKey) {
		this.key = inKey;
	}
	
	/**
	 * Getter.
	 * @return The schema version value.
	 */
	public String getVsdSchemaVersion() {
		return this.vsdSchemaVersion;
	}
	
	/**
	 * Set the VSD schema version value.
	 * @param inVersion The new version.
	 */
	private void setVsdSchemaVersion(String inVersion) {
		this.vsdSchemaVersion = inVersion;
	}
	
	/**
	 * Getter. The name of the component that represents the 
	 * registered consumers names.
	 * @return The consumer-name component name.
	 */
	public String getRegisteredConsumersComponentName() {
		return this.regConsumersCompName;
	}
	
	/**
	 * Set the name of our registered consumers names component.
	 * @param inName The new name value.
	 */
	private void setRegisteredConsumersComponentName(String inName) {
		this.regConsumersCompName = inName;
	}
	
	/**
	 * Getter.
	 * @return The modified date.
	 */
	public XMLGregorianCalendar getModificationDate() {
		return this.modificationDate;
	}

	/**
	 * Modification date setter.
	 * @param inDate The date to set.
	 */
	private void setModificationDate(XMLGregorianCalendar inDate) {
		this.modificationDate = inDate;
	}

	/**
	 * Platform line separator, so inspect() output shows one field per line in logs.
	 */
	private static final String NL = System.getProperty("line.separator");
	
	/**
	 * Multi-line dump for logging; fields that were never set print as "null".
	 */
	public String inspect() {
		StringBuilder buff = new StringBuilder("VirtualServiceComponent:");
		buff.append(NL).append("...serviceName(").append(this.name).append(")");
		buff.append(NL).append("...serviceKey(").append(this.key).append(")");
		buff.append(NL).append("...vsdSchemaVersion(").append(this.vsdSchemaVersion).append(")");
		buff.append(NL).append("...regConsumersTarget(").append(this.regConsumersCompName).append(")");
		buff.append(NL).append("...modDate(").append(this.modificationDate).append(")");
		return buff.toString();
	}
	
	// internals
	
	/**
	 * Extract our piece parts.
	 * @param inElem The service-assembly VS element.
	 * @throws DatatypeConfigurationException Thrown when unable to create 
     * a valid calendar value for the date.
	 */
	private void extractParts(OMElement inElem) throws DatatypeConfigurationException {
        // Acquire the service information.
		// If the component includes a service element, use that name. 
        OMElement svcElem = extractChildElem(inElem, SVC_TAG);
        // Without a service element, the component's name attribute is used, cut at the first
        // "Component". "OrderComponent" becomes "Order", "OrderComponentV2" also becomes "Order",
        // and a name without "Component" is kept whole.
        if (svcElem == null) {
            // No service element. This component's "name" value is being used as the implementation component name.
        	this.name = getAttributeValue(inElem, "", NAME_ATTR);
        	// An implementation name is expected to be "x"Component.
        	int compNdx = this.name.indexOf("Component");
        	if (compNdx >= 0) {
        		// Yep. Isolate the actual name.
        		this.setName(this.name.substring(0, compNdx));
        	}
        } else {
        	// There's a real service; its name gets used.
        	this.setName(getAttributeValue(svcElem, "", NAME_ATTR));
        }
        
        // Get the key.
        OMElement implElem = extractChildElem(inElem, "implementation.mediator.vs");
        // Key, schema version and date come from the first "implementation.mediator.vs" child.
        // Each missing element leaves its field null.
        OMElement tempElem = extractChildElem(implElem, SVC_KEY_TAG);
        // Might not be anything in SVC_KEY_TAG. If so, leave key null
        this.setKey(tempElem == null ? null : tempElem.getText());

        // And the component's VSD schema version.
        tempElem = extractChildElem(implElem, VSD_VERSION_TAG);
        this.setVsdSchemaVersion(tempElem == null ? null : tempElem.getText());

        // Now, then, our date, if we have one (which might be null).
        tempElem = extractChildElem(implElem, MOD_DATE_TAG);
        // A missing date leaves modificationDate null; a present but unconvertible one throws.
        if (tempElem != null) {
        	String ds = tempElem.getText();
        	this.setModificationDate(stringToCalendar(ds));
        }
        
        // Find the registered-consumers component, if any, for our consumers component.
        this.setRegisteredConsumersComponentName(this.extractRegConsumersTarget(inElem));
	}

	/**
	 * Find the name of the consumer-name component matching this service component.
	 * @param inElem The component element that we'll be mining for our reference.
	 * @return The consumer-name component's name.
	 */
	private String extractRegConsumersTarget(OMElement inElem) {
		String returnString = null;
		// Get the target "reference".
		Iterator refIter = inElem.getChildrenWithLocalName("reference");
		// Every "reference" child is checked. If several are named "registeredNames", the last
		// one's target wins, and if none is, the result is null. Children that are not elements
		// are skipped.
		while (refIter.hasNext()) {
			Object nextChild = refIter.next();
			if (nextChild instanceof OMElement) {
				OMElement nextElem = (OMElement)nextChild;
				String name = getAttributeValue(nextElem, "", NAME_ATTR);
				if (REG_NAMES_ATTR_NAME.equals(name)) {
					returnString = getAttributeValue(nextElem, "", TARGET_ATTR);
				}
			}
		}
		return returnString;
	}

	/**
	 * Get the (first) sub-element with the specified name.
	 * @param inElem The element we're searching under.
	 * @param inTargetTag The local name of the sub-element sought.
	 * @return The first sub-element found with that local name.
	 */
	private static OMElement extractChildElem(OMElement inElem, String inTargetTag) {
        OMElement returnElem = null;
        List<OMElement> elemList = new ArrayList<OMElement>();
        ScaCompositeConfiguration.filterChildren(elemList, inElem, inTargetTag);
        // Only the first matching child is used; the result is null when there is none.
        if (elemList.size() > 0) {
            returnElem = elemList.get(0);
        }
        return returnElem;
	}

	/**
	 * Get the given attribute's value.
	 * @param inElem The element we're searching.
	 * @param inNamespaceAbbrev The element's abbreviation (or empty string for none).
	 * @param inAttrName The name of the attribute we're looking for.
	 * @return The found attribute's value or null if that attribute is not found.
	 */
	private static String getAttributeValue(OMElement inElem, String inNamespaceAbbrev, String inAttrName) {
		// QName's two-argument form takes a namespace URI, so "" selects an attribute with no
		// namespace.
		QName attrQname = new QName(inNamespaceAbbrev, inAttrName);
		OMAttribute attr = inElem.getAttribute(attrQname);
		return attr == null ? null : attr.getAttributeValue();
	}

	/**
	 * Convert a date string to a date.
	 * @param inDateString String to convert.
	 * @return The date.
	 * @throws DatatypeConfigurationException Thrown when unable to create
	 * a valid calendar value for the date.
	 */
	private static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
		XMLGregorianCalendar returnCal = null;
		try {
			returnCal = ScaDeploymentPayload.stringToCalendar(inDateString);
		} catch (DatatypeConfigurationException dce) {
			// Logged together with the input string, then the same exception is rethrown so the
			// constructor fails.
			Object [] params = new Object [] {"ConsumerApplicationComponent", inDateString, dce.getLocalizedMessage()};
			LOG_RES.logger().error("0050.0516", params, dce);
			throw dce;
		}
		return returnCal;
	}
}
