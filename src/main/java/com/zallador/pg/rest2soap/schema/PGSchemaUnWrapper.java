/*
 * Walks the XML Schema of an Axis2 message's wrapper element and collects the QNames of the parts
 * it contains, along with the schema's elementFormDefault. walkSchema resolves the element's type
 * and hands complex types to handleAllCasesOfComplexTypes. That method either walks the type's
 * sequence or choice, or follows a complex-content extension up to its base type, recursing into
 * nested complex elements along the way. Types that the element does not resolve directly are
 * looked up by name across the service's schemas, including their imports and includes. Everything
 * found is returned in a PGSchemaUnwrapperResult.
 */
package com.zallador.pg.rest2soap.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.wsdl.WSDLUtil;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaInclude;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;

public class PGSchemaUnWrapper {

	public PGSchemaUnwrapperResult walkSchema(AxisMessage message,
			String qnameSuffix) throws Exception {
		PGSchemaUnwrapperResult infoHolder = new PGSchemaUnwrapperResult();
		// A message with no schema element gets an empty result: the parts list is empty, while
		// the operation names and the element form stay null.
		if (message.getSchemaElement() == null)
			return infoHolder;
	
		List partNameList = new LinkedList();
	
		XmlSchemaElement schemaElement = message.getSchemaElement();
		XmlSchemaType schemaType = schemaElement.getSchemaType();
		QName schemaTypeQname = schemaElement.getSchemaTypeName();
	
		AxisService axisService = message.getAxisOperation().getAxisService();
		// This is the default whenever no service schema declares the wrapper element by its
		// QName.
		String schemaElementForm = "unqualified";
	
		// get the elementFormQualification
		ArrayList<XmlSchema> schema = axisService.getSchema();
		for (XmlSchema sc : schema) {
			XmlSchemaElement elementByName = sc.getElementByName(schemaElement.getQName());
			if (elementByName != null) {
				// The first schema that declares the element decides the form, for example
				// "qualified"; any later schemas are not checked.
				schemaElementForm = sc.getElementFormDefault().getValue();
				break;
			}
		}
	
		// fall back to a lookup by type name
		if (schemaType == null) {
			// When the element carries only a type name, the type is found by that name instead.
			schemaType = findSchemaTypeFromElement(schemaTypeQname, message);
		}
	
		// A complex type contributes its inner elements as parts. A simple type or xs:anyType
		// makes the wrapper element itself the only part. Any other or unresolved type leaves the
		// list empty.
		if (schemaType instanceof XmlSchemaComplexType) {
			// check the complex content model
			handleAllCasesOfComplexTypes(schemaType, message, partNameList,
					qnameSuffix);
	
		} else if (schemaType instanceof XmlSchemaSimpleType
				|| (schemaTypeQname != null && schemaTypeQname
						.equals(new QName(
								"http://www.w3.org/2001/XMLSchema", "anyType")))) { // anyType
			// element
	
			partNameList.add(schemaElement.getQName());
		}
	
		infoHolder.setElementForm(schemaElementForm);
		infoHolder.setOperationName(message.getAxisOperation().getName());
		infoHolder.setPartsList(partNameList);
		infoHolder.setOperationQName(schemaElement.getQName());
	
		return infoHolder;
	
	}
	
	
	private void handleAllCasesOfComplexTypes(XmlSchemaType schemaType,
			AxisMessage message, List partNameList, String qnameSuffix)
			throws Exception {
	
		// The instanceof check also makes a null type, such as an unresolved extension base, a
		// no-op, which ends the base-type recursion.
		if (schemaType instanceof XmlSchemaComplexType) {
			XmlSchemaComplexType cmplxType = (XmlSchemaComplexType) schemaType;
	
			// With no content model, the particle sits directly on the type.
			if (cmplxType.getContentModel() == null) {
	
				if (cmplxType.getParticle() != null) {
					processXMLSchemaSequence(cmplxType.getParticle(), message,
							partNameList, qnameSuffix);
				}
	
			} else {
				// check for the content model
				processComplexContentModel(cmplxType, message, partNameList,
						qnameSuffix);
	
			}
		}
	}
	
	private void processComplexContentModel(XmlSchemaComplexType cmplxType,
			AxisMessage message, List partNameList, String qnameSuffix)
			throws Exception {
		XmlSchemaContentModel contentModel = cmplxType.getContentModel();
		// Only complex-content extensions are followed; simple content and restrictions add no
		// parts.
		if (contentModel instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent xmlSchemaComplexContent = (XmlSchemaComplexContent) contentModel;
			XmlSchemaContent content = xmlSchemaComplexContent.getContent();
	
			if (content instanceof XmlSchemaComplexContentExtension) {
	
				XmlSchemaComplexContentExtension schemaExtension = (XmlSchemaComplexContentExtension) content;
	
				// The extension's own particle is walked before its base type, so the derived
				// type's elements come before the inherited ones in the list.
				if (schemaExtension.getParticle() != null) {
					processXMLSchemaSequence(schemaExtension.getParticle(),
							message, partNameList, qnameSuffix);
				}
				
				AxisService axisService = message.getAxisOperation()
						.getAxisService();
				ArrayList schemasList = axisService.getSchema();
				XmlSchema schema = null;
				XmlSchemaType extensionSchemaType = null;
				// The base type is taken from the first service schema in which getSchemaType
				// finds it, including any imports and includes.
				for (Iterator iter = schemasList.iterator(); iter.hasNext();) {
					schema = (XmlSchema) iter.next();
					extensionSchemaType = getSchemaType(schema, schemaExtension
							.getBaseTypeName());
					if (extensionSchemaType != null) {
						break;
					}
	
				}
				// We also have to handle recursive cases of complex
				// type extension.
				handleAllCasesOfComplexTypes(extensionSchemaType, message,
						partNameList, qnameSuffix);
	
			}
	
		}
	
	}
	
	private void processXMLSchemaSequence(XmlSchemaParticle schemaParticle,
			AxisMessage message, List partNameList, String qnameSuffix)
			throws Exception {
		Object o = null;
		QName opName = message.getAxisOperation().getName();
	
		// Only a sequence or a choice yields parts. Every branch of a choice is listed as if it
		// were present; other particle kinds add nothing.
		if (schemaParticle instanceof XmlSchemaSequence) {
			o = (XmlSchemaSequence) schemaParticle;
		} else if (schemaParticle instanceof XmlSchemaChoice) {
			o = (XmlSchemaChoice) schemaParticle;
		}
	
		if (o == null) {
			return;
		}
	
		XmlSchemaObjectCollection items = ((XmlSchemaGroupBase) o).getItems();
	
		if (items.getCount() == 0) {
			return;
		}
	
		for (Iterator i = items.getIterator(); i.hasNext();) {
			Object item = i.next();
	
			if (item instanceof XmlSchemaElement) {
	
				XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) item;
				XmlSchemaType schemaType = xmlSchemaElement.getSchemaType();
				QName schemaTypeQname = xmlSchemaElement.getSchemaTypeName();
	
				if (schemaType == null) {
					schemaType = findSchemaTypeFromElement(schemaTypeQname,
							message);
				}
	
				if (schemaType instanceof XmlSchemaComplexType) {
	
					// check the qname if it exists it means
					// that we have processed that ct already
					// so skip it
					if (!partNameList.contains(xmlSchemaElement.getQName())) {
						partNameList.add(xmlSchemaElement.getQName());
						handleAllCasesOfComplexTypes(schemaType, message,
								partNameList, qnameSuffix);
	
					}
	
				} else if (schemaType instanceof XmlSchemaSimpleType
						|| (schemaTypeQname != null && schemaTypeQname
								.equals(new QName(
										"http://www.w3.org/2001/XMLSchema",
										"anyType")))) {
	
					partNameList.add(xmlSchemaElement.getQName());
				}
	
			} else if (item instanceof XmlSchemaAny) {
	
				// An xs:any wildcard becomes a synthetic part named from the operation's local
				// name, the suffix and "extraElement".
				partNameList.add(WSDLUtil.getPartQName(opName.getLocalPart(),
						qnameSuffix, "extraElement"));
			}
	
		}
	}
	
	/**
	 * Each schema is first checked for an element with the given QName, and that element's type is
	 * used. Otherwise a type with that name is searched for, including imports and includes. The
	 * first schema that yields a type wins, and a null name returns null.
	 */
	private XmlSchemaType findSchemaTypeFromElement(QName schemaTypeQname,
			AxisMessage message) {
		XmlSchemaType schemaType = null;
		if (schemaTypeQname != null) {
			AxisService axisService = message.getAxisOperation()
					.getAxisService();
			ArrayList schemasList = axisService.getSchema();
			XmlSchema schema = null;
			for (Iterator iter = schemasList.iterator(); iter.hasNext();) {
				schema = (XmlSchema) iter.next();
				if (schema.getElementByName(schemaTypeQname) != null) {
					schemaType = schema.getElementByName(schemaTypeQname)
							.getSchemaType();
				}
				if (schemaType == null)
					schemaType = getSchemaType(schema, schemaTypeQname);
				if (schemaType != null) {
					break;
				}
			}
		}
	
		return schemaType;
	}
	
	/**
	 * This checks the schema's own types first, then goes depth-first through the schemas it
	 * imports or includes, and stops at the first match.
	 */
	private XmlSchemaType getSchemaType(XmlSchema schema, QName typeName) {
		XmlSchemaType xmlSchemaType = null;
		if (schema != null) {
			xmlSchemaType = schema.getTypeByName(typeName);
	
			if (xmlSchemaType == null) {
	
				XmlSchemaObjectCollection includes = schema.getIncludes();
				if (includes != null) {
	
					for (Iterator i = includes.getIterator(); i.hasNext();) {
	
						// we take include and import into the same category
						// of objects
	
						Object object = null;
	
						object = i.next();
						if (object instanceof XmlSchemaImport) {
							XmlSchema schema1 = ((XmlSchemaImport) object)
									.getSchema();
							xmlSchemaType = getSchemaType(schema1, typeName);
						}
						if (object instanceof XmlSchemaInclude) {
							XmlSchema schema1 = ((XmlSchemaInclude) object)
									.getSchema();
							xmlSchemaType = getSchemaType(schema1, typeName);
						}
	
						if (xmlSchemaType != null) {
							break;
						}
	
					}
	
				}
			}
		}
		return xmlSchemaType;
	}
	
	/**
	 * Wraps a name and a value in a new Axis2 Parameter.
	 */
	private Parameter getParameter(String key, Object value) {
		Parameter myParameter = new Parameter();
		myParameter.setName(key);
		myParameter.setValue(value);
		return myParameter;
	}

}
