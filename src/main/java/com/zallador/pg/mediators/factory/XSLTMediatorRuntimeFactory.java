package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.xslt.XSLTFeatures;
import com.zallador.pg.mediators.xslt.XSLTMediator;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.Base64;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorPropertyFactory;
import org.apache.synapse.config.xml.XSLTMediatorFactory;

public class XSLTMediatorRuntimeFactory extends XSLTMediatorFactory {
	
	private static final QName ATT_ORDER = new QName("order");
	

	/* (non-Javadoc)
	 * @see org.apache.synapse.config.xml.XSLTMediatorFactory#createSpecificMediator(org.apache.axiom.om.OMElement, java.util.Properties)
	 */
	@SuppressWarnings("rawtypes")
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		
        OMAttribute attXslt = elem.getAttribute(ATT_KEY);
        OMAttribute attrAlias = elem.getAttribute(new QName("isAlias"));
        Boolean isAlias   = Boolean.FALSE;
        
        if (attrAlias != null) {
            try {
                isAlias = Boolean.valueOf(attrAlias.getAttributeValue());
            } catch (Exception e) {}
        }
        
        if (attXslt == null) {
        	handleException("The 'key' attribute is required for the XSLT mediator");
        }
        
        XSLTMediator transformMediator=null;
        
        //Create the XSLTMediator
        
        transformMediator = new XSLTMediator(attXslt.getAttributeValue(), isAlias);
        
	    if(!isAlias) {
	        initMediator(elem, transformMediator);
	        transformMediator.init();
	    }

        //Load the executionOrder
        OMAttribute orderAttr = elem.getAttribute(ATT_ORDER); 
        if (orderAttr != null) {  
            String order = orderAttr.getAttributeValue();
            transformMediator.setOrder(Integer.parseInt(order));
        }
        
        return transformMediator;

	}

	public void initMediator(OMElement elem, XSLTMediator transformMediator) {
//    	 * <document base="" key="" source="">...</document>?
		
		OMElement documentChild = null;
        //Take the first element named document, if any
        @SuppressWarnings("rawtypes")
		Iterator listIterator = elem.getChildrenWithLocalName("document");
        if (listIterator != null && listIterator.hasNext()) {
            documentChild = (OMElement) listIterator.next();
        }
		
        String encodedString = (documentChild != null)?documentChild.getText():"";
        if(Base64.isValidBase64Encoding(encodedString)){
        	//Fetch the original text

			try {
	            String elementAsString = new String( Base64.decode(encodedString) ,"UTF-8");
	
	        	//Transform it to OMElement.            	
	            OMElement documentElement = new StAXOMBuilder(new ByteArrayInputStream(
	            		elementAsString.getBytes("UTF-8"))).getDocumentElement();
	            
	            //Add the XSL to the transform mediator.
	            transformMediator.getXsltKeyEntryMap().put(transformMediator.getXSLTKey(), documentElement);
			} catch (Exception e) {
	    		handleException("Exception occurred while processing the XSLT");
			}

        }

        
		
        //Load the trace state
        processTraceState(transformMediator, elem);
        
        //Load the Features
        for (@SuppressWarnings("rawtypes")
		Iterator iter = elem.getChildrenWithName(FEATURE_Q); iter.hasNext();) {
            OMElement featureElem = (OMElement) iter.next();
            OMAttribute attName = featureElem.getAttribute(ATT_NAME);
            OMAttribute attValue = featureElem.getAttribute(ATT_VALUE);
            if (attName != null && attValue != null) {
                String name = attName.getAttributeValue();
                String value = attValue.getAttributeValue();
                if (name != null && value != null) {
                    if (XSLTFeatures.isValue("true", value)) {
                        transformMediator.addFeature(name.trim(), true);
                    } else if (XSLTFeatures.isValue("false", value)) {
                        transformMediator.addFeature(name.trim(), false);
					} else {
                		handleException("The feature must have value true or false");
                    }
                } else {
            		handleException("The valid values for both of the name and value are need");
				}

            } else {
        		handleException("Both of the name and value attribute are required for a feature");
			}
        }
        
        transformMediator.addAllProperties(MediatorPropertyFactory.getMediatorProperties(elem));
        
        
    }
	
}
