/*
 * Builds gateway XSLT mediators from configuration elements. createSpecificMediator reads the
 * required key, the isAlias flag and an optional order. For a non-alias mediator it calls
 * initMediator, which decodes the Base64 stylesheet in the document child and registers it as an
 * entry under the mediator's XSLT key in the gateway configuration; it then applies trace state,
 * boolean features and mediator properties, and afterwards the mediator's init runs. Alias
 * mediators get only the key and the order, with no stylesheet entry, features or properties.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.mediators.xslt.XSLTMediator;
import com.zallador.pg.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.Base64;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.Entry;
import org.apache.synapse.config.xml.MediatorPropertyFactory;
import org.apache.synapse.config.xml.XSLTMediatorFactory;

public class XSLTMediatorRuntimeFactory extends XSLTMediatorFactory
{
	/**
	 * Optional attribute whose integer value is passed to setOrder on the built mediator.
	 */
	private static final QName ATT_ORDER = new QName("order");

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props)
	{
		OMAttribute attXslt = elem.getAttribute(ATT_KEY);
		OMAttribute attrAlias = elem.getAttribute(new QName("isAlias"));
		// Boolean.valueOf yields true only for "true" in any letter case, so values such as "yes"
		// or "1" leave the mediator a non-alias.
		Boolean isAlias = Boolean.FALSE;
		if (attrAlias != null)
		{
			try
			{
				isAlias = Boolean.valueOf(attrAlias.getAttributeValue());
			}
			catch (Exception ignore)
			{
				// can be ignored -- will be treated as false
			}
		}
		XSLTMediator transformMediator = null;
		if (attXslt != null)
		{
			transformMediator = new XSLTMediator(attXslt.getAttributeValue(),
					isAlias);
			// initMediator has to run before init so that the stylesheet entry, features and
			// properties are already in place when init runs.
			if (!isAlias)
			{
				initMediator(elem, transformMediator);
				transformMediator.init();
			}
		}
		else
		{
			handleException("The 'key' attribute is required for the XSLT mediator");
		}
		// parseInt accepts only a plain decimal integer such as "2"; any other text throws
		// NumberFormatException.
		OMAttribute orderAttr = elem.getAttribute(ATT_ORDER);
		if (orderAttr != null)
		{
			String order = orderAttr.getAttributeValue();
			transformMediator.setOrder(Integer.parseInt(order));
		}
		return transformMediator;
	}

	public void initMediator(OMElement elem, XSLTMediator transformMediator)
	{
		OMElement documentChild = null;
		// the XSLT document may be embedded Base64-encoded in a "document" child
		Iterator listIterator = elem.getChildrenWithLocalName("document");
		if (listIterator != null && listIterator.hasNext())
		{
			documentChild = (OMElement) listIterator.next();
		}
		String encodedString = documentChild != null ? documentChild.getText()
				: "";
		// The text is decoded only when it passes the Base64 check; otherwise no entry is
		// registered, but trace state, features and properties are still applied.
		if (Base64.isValidBase64Encoding(encodedString))
		{
			try
			{
				// The decoded bytes are turned into a String and back using the same gateway
				// charset before parsing, so the parser reads them in that encoding.
				String elementAsString = new String(Base64.decode(encodedString),
						Utils.getAPIGatewayCharsetEncoding());
				OMElement documentElement = (new StAXOMBuilder(
						new ByteArrayInputStream(elementAsString
								.getBytes(Utils.getAPIGatewayCharsetEncoding())))
						.getDocumentElement());
				// Storing the parsed element under the mediator's own XSLT key ties the
				// configuration entry to this mediator.
				Entry xsltEntry = new Entry(transformMediator.getXSLTKey());
				xsltEntry.setValue(documentElement);
				PolicyGateway.getPGConfiguration().addEntry(
						transformMediator.getXSLTKey(), xsltEntry);
			}
			catch (Exception exception)
			{
				handleException("Exception occurred while processing the XSLT");
			}
		}
		processTraceState(transformMediator, elem);
		Iterator iter = elem.getChildrenWithName(FEATURE_Q);
		while (iter.hasNext())
		{
			OMElement featureElem = (OMElement) iter.next();

			OMAttribute attName = featureElem.getAttribute(ATT_NAME);
			OMAttribute attValue = featureElem.getAttribute(ATT_VALUE);
			if (attName != null && attValue != null)
			{
				String name = attName.getAttributeValue();
				String value = attValue.getAttributeValue();
				if (name != null && value != null)
				{
					// Values are trimmed and must be exactly "true" or "false" in lower case, so "
					// TRUE " is rejected while " true " is accepted.
					if ("true".equals(value.trim()))
					{
						transformMediator.addFeature(name.trim(), true);
					}
					else if ("false".equals(value.trim()))
					{
						transformMediator.addFeature(name.trim(), false);
					}
					else
					{
						handleException("The feature must have value true or false");
					}
				}
				else
				{
					handleException("The valid values for both of the name and value are need");
				}
			}
			else
			{
				handleException("Both of the name and value attribute are required for a feature");
			}
		}
		// Properties declared on the element are added last, after the features.
		transformMediator.addAllProperties(MediatorPropertyFactory
				.getMediatorProperties(elem));
	}

}
