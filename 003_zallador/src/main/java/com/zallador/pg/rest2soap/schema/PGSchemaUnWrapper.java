/*
 * Walks the XML schemas of an Axis2 operation's input and output messages. It collects the QNames
 * of leaf and complex element parts, qualified attribute QNames, per-element schema data, default
 * values grouped by enclosing element, and binary-typed elements, then returns most of these in a
 * PGSchemaUnwrapperResult. The public walkSchema passes the input message and then the output
 * message to the private walkSchema, which resolves the root type. handleAllCasesOfComplexTypes,
 * processComplexContentModel, processXMLSchemaSequence and handleSchemaObjectMember then recurse
 * into each other, all appending to the same instance fields. Type names are resolved by searching
 * every schema of the service, following imports and includes. Nothing is cleared between calls,
 * so a second walkSchema call adds to the first call's results.
 */
package com.zallador.pg.rest2soap.schema;

import com.zallador.pg.rest2soap.ElementSchemaData;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.wsdl.WSDLUtil;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaChoiceMember;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaExternal;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaInclude;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;
import org.apache.ws.commons.schema.utils.XmlSchemaRef;

public class PGSchemaUnWrapper {

	/**
	 * Type local names that isBinaryType treats as binary, compared without regard to case.
	 */
	private static String BASE64_BINARY = "base64Binary";
	private static String HEX_BINARY = "hexBinary";

	/**
	 * It contains all Elements Schema data. Map of Element Name Vs Element
	 * Schema Data [as value object].
	 */
	Map<String, ElementSchemaData> schemaData;

	/**
	 * Also receives complex element part names, which the walk uses to detect repeats, and a
	 * synthetic extraElement name for each xs:any. Entries follow walk order, with input parts
	 * ahead of output parts.
	 */
	List partNameList; // Elements Leaf QNames

	/**
	 * Only attributes with qualified form are added, and each QName is added once even when its
	 * type is reached again.
	 */
	List attNameList; // Attributes QNames

	AxisOperation operation;

	/**
	 * Holds the full QName of the input message's root element; stays null when the input has no
	 * schema element or its type cannot be resolved.
	 */
	QName schemaElementNameSpace;

	/**
	 * It contains all binary Elements Map of Element Name Vs Element Binary
	 * Data. List of Element Name is also captured in this Map Key and also in
	 * {@link PGSchemaUnWrapper#partNameList} Variable.
	 */
	Map<String, BinaryElements> binaryElementsMap;
	/**
	 * Outer key is the local name of the enclosing element; the inner map goes from child local
	 * name to its default text. For example, parent "order" with child "currency" default "USD"
	 * gives {"order": {"currency": "USD"}}.
	 */
	Map<String, Map<String, Object>> defaulValuesMap;

	// Part names already walked a second time, used to stop recursive schema definitions
	List<QName> singleDepthList;

	/**
	 * Only stores the operation; no schema is read until walkSchema is called.
	 */
	public PGSchemaUnWrapper(AxisOperation operation) {
		this.attNameList = new LinkedList();
		this.operation = operation;
		this.partNameList = new LinkedList();
		this.binaryElementsMap = new HashMap<String, BinaryElements>();
		this.schemaData = new HashMap<String, ElementSchemaData>();
		this.defaulValuesMap = new HashMap<String, Map<String, Object>>();
		this.singleDepthList = new ArrayList<QName>();
	}

	/**
	 * Walk through : 1. Root Element (Input and Output) 2. Complex Types and
	 * Sequences 3. Simple Array 4. Complex Array while capturing the
	 * information related to Elements. Information @ 1. Element name 2.
	 * Partname [for Child Elements] 3. Map of Element Name Vs Binary
	 * Information [for Binary Elements.]
	 *
	 * @throws Exception
	 */
	public PGSchemaUnwrapperResult walkSchema() throws Exception {
		PGSchemaUnwrapperResult infoHolder = new PGSchemaUnwrapperResult();
		AxisMessage inMessage = operation.getMessage("In");
		// The input pass runs first so its parts lead partNameList, and only this pass records
		// schemaElementNameSpace.
		walkSchema(inMessage, "_input");
		
		// For an operation with no Out message this may be null, and the private walkSchema then
		// returns at once.
		AxisMessage outMessage = operation.getMessage("Out");
		walkSchema(outMessage, "_output");
		// The instance's own lists and maps are handed over by reference, since the setters only
		// assign them.
		infoHolder.setPartsList(partNameList);
		infoHolder.setAttList(attNameList);
		infoHolder.setOperationQName(schemaElementNameSpace);
		infoHolder.setAllSchemaData(schemaData);
		infoHolder.setOperationName(operation.getName());
		infoHolder.setDefaulValuesMap(defaulValuesMap);
		return infoHolder;

	}

	private void walkSchema(AxisMessage message, String qnameSuffix) throws Exception {
		String type;

		// Without a top-level element there is nothing to walk, and for the input pass the root
		// QName stays unset.
		if (message == null || message.getSchemaElement() == null) {
			return;
		}

		XmlSchemaElement schemaElement = message.getSchemaElement();
		// Type information are collected here, in case of primitive type like
		// string, boolean, int etc !! For ex : <xs:element name="zipCode"
		// type="xs:integer"/>
		// For complex type like sequence !! for ex : <xs:element
		// name="inventoryId" type="tns:inventoryId"/>. In this case
		// schemaElement.getSchemaType() will be null
		XmlSchemaType schemaType = schemaElement.getSchemaType();

		// Above condition (for ex：schemaType = null) and
		// schemaTypeName[“http://www.w3.org/2001/XMLSchema”, “anyType”]
		// both come together, it is needed to add the partName of that
		// XmlSchemaElement
		QName schemaTypeQname = schemaElement.getSchemaTypeName();

		// findSchemaTypeFromElement tries the name first as a global element and then as a named
		// type in every service schema.
		if (schemaType == null) { // complexType
			schemaType = findSchemaTypeFromElement(schemaTypeQname, message);
		}
		// An unresolvable type ends this message's walk before the root QName is recorded.
		if (schemaType == null) {
			return;
		}

		// A complex root is not itself added as a part; only its descendants are.
		if (schemaType instanceof XmlSchemaComplexType) {
			handleAllCasesOfComplexTypes(schemaType, message, qnameSuffix, schemaElement.getName());
		} else if (schemaType instanceof XmlSchemaSimpleType
				|| (schemaTypeQname != null && (schemaTypeQname.equals(new QName("http://www.w3.org/2001/XMLSchema", "anyType")))))

		{
			partNameList.add(schemaElement.getQName());
			// An anonymous simple type has a null name, for which isBinaryType returns false.
			type = schemaType.getName();
			if (this.isBinaryType(type)) {
				String localPart = schemaElement.getQName().getLocalPart();
				BinaryElements elements = new BinaryElements(localPart);
				binaryElementsMap.put(localPart, elements);
			}
		}

		if ("_input".equals(qnameSuffix)) {
			this.schemaElementNameSpace = schemaElement.getQName();
		}
	}

	/**
	 * Types with no content model contribute their attributes and particle; types with a content
	 * model go through processComplexContentModel. A null or non-complex type, such as an
	 * unresolved extension base, returns without effect.
	 */
	private void handleAllCasesOfComplexTypes(XmlSchemaType schemaType, AxisMessage message, String qnameSuffix,
			String parentName) throws Exception {
		if (!(schemaType instanceof XmlSchemaComplexType)) {
			return;
		}
		XmlSchemaComplexType cmplxType = (XmlSchemaComplexType) schemaType;
		if (cmplxType.getContentModel() == null) {
			// This returns before the attributes are read, so attributes of a type with no
			// particle are not collected.
			if (cmplxType.getParticle() == null)
				return;
			if (CollectionUtils.neitherNullNorEmpty(cmplxType.getAttributes())) {
				for (Iterator i = cmplxType.getAttributes().iterator(); i.hasNext();) {
					javax.xml.namespace.QName qName;
					Object object = i.next();
					XmlSchemaForm form = ((XmlSchemaAttribute) object).getForm();
					qName = ((XmlSchemaAttribute) object).getQName();
					if (XmlSchemaForm.QUALIFIED.equals(form) && (!attNameList.contains(qName))) {
						attNameList.add(qName);
					}
				}
			}
			processXMLSchemaSequence(cmplxType.getParticle(), message, qnameSuffix, parentName);
		} else {
			processComplexContentModel(cmplxType,message,qnameSuffix,parentName);
		}
	}
	
	/**
	 * Only a complexContent extension is followed. The extension's own particle is walked before
	 * its base type, so derived elements precede base elements in partNameList.
	 */
	private void processComplexContentModel(XmlSchemaComplexType cmplxType, AxisMessage message, String qnameSuffix, String parentName)throws Exception{
		XmlSchemaContentModel contentModel = cmplxType.getContentModel();
		if (contentModel instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent xmlSchemaComplexContent = (XmlSchemaComplexContent) contentModel;
			XmlSchemaContent content = xmlSchemaComplexContent.getContent();
			if (content instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension schemaExtension = (XmlSchemaComplexContentExtension) content;
				if (schemaExtension.getParticle() != null) {
					processXMLSchemaSequence(schemaExtension.getParticle(), message, qnameSuffix, parentName);
				}

				// For the baseTypeName, which is as following format:
				// "tns:Mysequence", We use getSchemaType instead of using
				// getSchemaTypeFromElement method!
				AxisService axisService = message.getAxisOperation().getAxisService();
				// The base is looked up only as a named type, with a fresh visited list per
				// service schema, and the first schema that yields it wins.
				ArrayList schemasList = axisService.getSchema();
				XmlSchema schema = null;
				Iterator iter = schemasList.iterator();
				XmlSchemaType extensionSchemaType = null;
				while (iter.hasNext()) {
					schema = (XmlSchema) iter.next();
					List<XmlSchema> visitedSchema = new ArrayList<XmlSchema>();
					extensionSchemaType = getSchemaType(schema, schemaExtension.getBaseTypeName(), visitedSchema);
					if (extensionSchemaType != null) {
						break;
					}
				}
				// If no schema defines the base type, null is passed and the call returns at once.
				handleAllCasesOfComplexTypes(extensionSchemaType, message, qnameSuffix, parentName);
			}
		}
	}

	/**
	 * Handles only sequence and choice particles; other particle kinds add nothing. Every choice
	 * member is walked as though all alternatives were present.
	 */
	private void processXMLSchemaSequence(XmlSchemaParticle schemaParticle, AxisMessage message, String qnameSuffix, String parent)
			throws Exception {
		if (schemaParticle instanceof XmlSchemaSequence) {
			XmlSchemaSequence sequence = (XmlSchemaSequence) schemaParticle;
			List<XmlSchemaSequenceMember> items = sequence.getItems();
			if (items == null || items.isEmpty()) {
				return;
			}
			handleSchemaSequenceMember(items,message,qnameSuffix,parent);
		}else if(schemaParticle instanceof XmlSchemaChoice) {
			XmlSchemaChoice sequence = (XmlSchemaChoice) schemaParticle;
			List<XmlSchemaChoiceMember> items = sequence.getItems();
			if (items == null || items.isEmpty()) {
				return;
			}
			handleSchemaChoiceMember(items,message,qnameSuffix,parent);
		}
	}
	private void handleSchemaSequenceMember(List<XmlSchemaSequenceMember> items, AxisMessage message, String qnameSuffix, String parent) throws Exception {
		for (XmlSchemaSequenceMember item : items) {
			handleSchemaObjectMember(item, message, qnameSuffix, parent);
		}
	}
	
	private void handleSchemaChoiceMember(List<XmlSchemaChoiceMember> items, AxisMessage message, String qnameSuffix, String parent) throws Exception {
		for (XmlSchemaChoiceMember item : items) {
			handleSchemaObjectMember(item, message, qnameSuffix, parent);
		}
	}
	
	/**
	 * Builds one ElementSchemaData per member and stores it after any recursion, so children are
	 * stored before their parent. Entries are keyed by local name only, so equal names under
	 * different parents keep the last written. A member with no name, such as xs:any or a nested
	 * group, is stored under the null key, each replacing the last.
	 */
	private void handleSchemaObjectMember(XmlSchemaObjectBase item, AxisMessage message,String qnameSuffix,String parent)throws Exception {
		QName opName = message.getAxisOperation().getName();		
		ElementSchemaData.Builder schemaDataBuilder = new ElementSchemaData.Builder();
		XmlSchemaRef<XmlSchemaElement> ref = null;
		String name = null;
		if (item instanceof XmlSchemaElement) {

			XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) item;
			XmlSchemaType schemaType = xmlSchemaElement.getSchemaType();
			QName schemaTypeQname = xmlSchemaElement.getSchemaTypeName();

			if (schemaType == null) { // complexType
				// Ex : <xsd:element name="outputTest" type="tns:outputTest"
				// minOccurs="0" maxOccurs="1"/>
				ref = xmlSchemaElement.getRef();

				// An element reference carries no type name, so the referenced element's QName is
				// used and resolved through getElementByName.
				if (schemaTypeQname == null && ref != null) {
					schemaTypeQname = ref.getTargetQName();
				}

				schemaType = findSchemaTypeFromElement(schemaTypeQname, message);
			}

			if (schemaType == null)
				return;

			QName elementQName = xmlSchemaElement.getQName();
			// A referencing element has no QName of its own, so the referenced QName names the
			// part.
			if (elementQName == null) { // complexType
				ref = xmlSchemaElement.getRef();
				if (ref != null)
					elementQName = ref.getTargetQName();
			}
			if (elementQName == null)
				return;

			if (schemaType instanceof XmlSchemaComplexType) {
				name = elementQName.getLocalPart();
				QName partName = elementQName;
				// partName for the case [elementFormDefault is unqualified and
				// element is locally defined!]
				if (xmlSchemaElement.getForm().equals(XmlSchemaForm.UNQUALIFIED) && xmlSchemaElement.getQName() != null) {
					// An unqualified local element drops its namespace. For example, "id" in urn:x
					// becomes QName("", "id").
					partName = new QName("", elementQName.getLocalPart());
				}

				long maxOccurs = xmlSchemaElement.getMaxOccurs();
				// A maxOccurs of 0 or 1 leaves cardinality unset.
				if (maxOccurs > 1) {
					schemaDataBuilder.withCardinality(true);
				}
				// First visit: the part is added and expanded. Second visit: it is recorded in
				// singleDepthList and expanded once more. Later visits stop. With a type Node
				// holding a child "node" of type Node, "node" is expanded twice and the third
				// encounter ends the recursion.
				if (!partNameList.contains(partName)) {
					partNameList.add(partName);
					handleAllCasesOfComplexTypes(schemaType, message, qnameSuffix, name);
				} else { // Already present or recursive schema definition.
					// To avoid endless recursive
					if (!singleDepthList.contains(partName)) {
						singleDepthList.add(partName);
						handleAllCasesOfComplexTypes(schemaType, message, qnameSuffix, name);
					}
				}

			} else if (schemaType instanceof XmlSchemaSimpleType
					|| (schemaTypeQname != null && (schemaTypeQname.equals(new QName("http://www.w3.org/2001/XMLSchema", "anyType"))))) {
				name = elementQName.getLocalPart();
				if (xmlSchemaElement.getForm().equals(XmlSchemaForm.UNQUALIFIED) && xmlSchemaElement.getQName() != null) {
					// Simple parts are added without a duplicate check, so an element reached
					// twice appears twice.
					partNameList.add(new QName("", name));
				} else {
					partNameList.add(elementQName);
				}
				// Type names outside SchemaDataTypes, such as "long", and anonymous types give a
				// null primitive type.
				schemaDataBuilder.withPrimtiveType(getSchemaDataType(schemaType.getQName()));
				String defaultValue = xmlSchemaElement.getDefaultValue();
				if (defaultValue != null) {
					// Members of nested groups receive the enclosing element's name as parent.
					// When one parent has two children with the same name, the last default
					// written wins.
					Map<String, Object> stringObjectMap = defaulValuesMap.get(parent);
					if (stringObjectMap == null) {
						stringObjectMap = new HashMap<String, Object>();
						defaulValuesMap.put(parent, stringObjectMap);
					}
					stringObjectMap.put(name, defaultValue);
				}
				String type = schemaType.getName();
				if (this.isBinaryType(type)) {
					BinaryElements elements = new BinaryElements(name);
					binaryElementsMap.put(name, elements);
				}
			}

		} else if (item instanceof XmlSchemaAny) {

			// The part name is built from the operation's local name, the "_input" or "_output"
			// suffix, and "extraElement".
			partNameList.add(WSDLUtil.getPartQName(opName.getLocalPart(), qnameSuffix, "extraElement"));

		} else if (item instanceof XmlSchemaSequence) { // child schema !!
			// A nested group passes the same parent name through, so its members behave as direct
			// children of the enclosing element.
			XmlSchemaSequence sequence = (XmlSchemaSequence) item;
			List<XmlSchemaSequenceMember> items = sequence.getItems();
			if (items != null && !items.isEmpty()) {
				handleSchemaSequenceMember(items, message, qnameSuffix, parent);
			}

		} else if (item instanceof XmlSchemaChoice) {
			XmlSchemaChoice choice = (XmlSchemaChoice) item;
			List<XmlSchemaChoiceMember> items = choice.getItems();
			if (items != null && !items.isEmpty()) {
				handleSchemaChoiceMember(items,message,qnameSuffix,parent);
			}
		}
		ElementSchemaData elementSchemaData = schemaDataBuilder.createElementSchemaData();
		schemaData.put(name, elementSchemaData);
	}

	/**
	 * For each service schema, tries a global element with this QName and takes its type, then
	 * falls back to a named type reached through imports and includes. It stops at the first
	 * schema that yields a type. A null name returns null without searching.
	 */
	private XmlSchemaType findSchemaTypeFromElement(QName schemaTypeQname, AxisMessage message) {
		XmlSchemaType schemaType = null;
		if (schemaTypeQname != null) {
			AxisService axisService = message.getAxisOperation().getAxisService();
			ArrayList schemasList = axisService.getSchema();

			XmlSchema schema = null;
			Iterator iter = schemasList.iterator();
			while (iter.hasNext()) {
				schema = (XmlSchema) iter.next();
				if (schema.getElementByName(schemaTypeQname) != null)
					schemaType = schema.getElementByName(schemaTypeQname).getSchemaType();
				if (schemaType == null) {
					List<XmlSchema> visitedSchemas = new ArrayList<XmlSchema>();
					schemaType = getSchemaType(schema, schemaTypeQname, visitedSchemas);
				}
				if (schemaType != null)
					break;
			}

		}
		return schemaType;
	}

	/**
	 * Depth-first search of this schema and then its imports and includes. visitedSchema stops
	 * cycles such as A importing B importing A. The schema is recorded before the null check, so a
	 * null schema is recorded too.
	 */
	private XmlSchemaType getSchemaType(XmlSchema schema, QName typeName, List<XmlSchema> visitedSchema) {
		XmlSchemaType xmlSchemaType = null;
		visitedSchema.add(schema);

		if (schema != null) {
			xmlSchemaType = schema.getTypeByName(typeName);
			if (xmlSchemaType == null) {
				List<XmlSchemaExternal> externals = schema.getExternals();
				Iterator iterator = externals.iterator();
				while (iterator.hasNext()) {
					XmlSchemaExternal ex = (XmlSchemaExternal) iterator.next();
					if (ex instanceof XmlSchemaImport) {
						XmlSchema schema1 = ex.getSchema();
						if (!visitedSchema.contains(schema1)) {
							xmlSchemaType = getSchemaType(schema1, typeName, visitedSchema);
						}
					}
					if (ex instanceof XmlSchemaInclude) {
						XmlSchema schema1 = ex.getSchema();
						if (!visitedSchema.contains(schema1)) {
							xmlSchemaType = getSchemaType(schema1, typeName, visitedSchema);
						}
					}
					// The first import or include that yields the type ends the search; the
					// remaining externals are not visited.
					if (xmlSchemaType != null)
						break;
				}
			}
		}

		return xmlSchemaType;
	}

	/**
	 * A null type name returns false.
	 */
	private boolean isBinaryType(String type) {
		return (BASE64_BINARY.equalsIgnoreCase(type)) || (HEX_BINARY.equalsIgnoreCase(type));
	}

	/**
	 * An anonymous type has no QName and maps to null.
	 */
	private SchemaDataTypes getSchemaDataType(QName qName) {
		if (qName != null) {
			return SchemaDataTypes.getDataType(qName.getLocalPart());
		} else {
			return null;
		}
	}

}
