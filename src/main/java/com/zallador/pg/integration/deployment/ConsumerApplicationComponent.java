/*
 * Builds a consumer application component from an XML element. The constructor reads the
 * unqualified "name" attribute, then looks for a modifiedDate element under the first
 * implementation.mediator.ca child and parses its text into an XMLGregorianCalendar. If parsing
 * fails, the error is logged and rethrown, so construction fails. inspect() renders both values
 * for diagnostics.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

public class ConsumerApplicationComponent {
	static PGLoggingResources LOG_RES = new PGLoggingResources(ScaDeploymentPayload.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	protected String name;
	protected XMLGregorianCalendar modificationDate;

	private static final String NAME_ATTR = "name";
	private static final String MOD_DATE_TAG = "modifiedDate";

	public ConsumerApplicationComponent(OMElement inElem) throws DatatypeConfigurationException {
		extractParts(inElem);
	}

	public String getName() {
		return this.name;
	}

	private void setName(String inName) {
		this.name = inName;
	}

	public XMLGregorianCalendar getModificationDate() {
		return this.modificationDate;
	}

	private void setModificationDate(XMLGregorianCalendar inDate) {
		this.modificationDate = inDate;
	}

	private static final String NL = System.getProperty("line.separator");

	public String inspect() {
		StringBuilder buff = new StringBuilder("ConsumerApplicationComponent:");
		// Unset fields appear as "null" here. For example, a component without a date prints
		// modDate(null).
		buff.append(NL).append("...consumerName(").append(this.name).append(")");
		buff.append(NL).append("...modDate(").append(this.modificationDate).append(")");
		return buff.toString();
	}

	// XML extraction.

	private void extractParts(OMElement inElem) throws DatatypeConfigurationException {
		// The empty namespace means only an unqualified name attribute matches. If the attribute
		// is absent, the name stays null.
		setName(getAttributeValue(inElem, "", NAME_ATTR));
		extractDate(inElem);
	}

	private void extractDate(OMElement inElem) throws DatatypeConfigurationException {
		// Get the implementation.mediator.ca element...
		OMElement implElem = extractChildElem(inElem, "implementation.mediator.ca");
		OMElement dateElem = extractChildElem(implElem, MOD_DATE_TAG);
		// Without a modifiedDate child, modificationDate is left null rather than raising an
		// error.
		if (dateElem != null) {
			String dateStr = dateElem.getText();
			setModificationDate(stringToCalendar(dateStr));
		}
	}

	private static OMElement extractChildElem(OMElement inElem, String inTargetTag) {
		OMElement returnElem = null;
		// Get a list of the inTargetTag elements...
		List<OMElement> elemList = new ArrayList<OMElement>();
		// Matching children are collected into elemList. Only the first is returned, so later
		// duplicates are ignored, and an empty list yields null.
		ScaCompositeConfiguration.filterChildren(elemList, inElem, inTargetTag);
		// ...and if there was one, return it.
		if (elemList.size() > 0) {
			returnElem = elemList.get(0);
		}
		return returnElem;
	}

	private static String getAttributeValue(OMElement inElem, String inNamespaceAbbrev, String inAttrName) {
		QName attrQname = new QName(inNamespaceAbbrev, inAttrName);
		OMAttribute attr = inElem.getAttribute(attrQname);
		// Returns null rather than throwing when the attribute is absent, so callers must allow a
		// null name.
		return (attr == null) ? null : attr.getAttributeValue();
	}

	private static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
		XMLGregorianCalendar returnCal = null;
		try {
			returnCal = ScaDeploymentPayload.stringToCalendar(inDateString);
		} catch (DatatypeConfigurationException dce) {
			Object[] params = { "ConsumerApplicationComponent", inDateString, dce.getLocalizedMessage() };
			LOG_RES.logger().error("0050.0516", params, dce);
			// Rethrown after logging so the constructor's caller sees the parse failure and no
			// partially filled component is returned.
			throw dce;
		}
		return returnCal;
	}

}
