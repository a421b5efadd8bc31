/*
 * Extends the Synapse XSLT mediator factory to build this project's XSLTMediator from a stylesheet
 * key, with alias handling, a DOM source/result switch read from global properties, and an
 * optional order attribute. For non-alias stylesheets, initMediator parses trace state, features
 * and properties before init is called; alias mediators skip both steps.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.xslt.XSLTMediator;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorPropertyFactory;

public class XSLTMediatorFactory extends org.apache.synapse.config.xml.XSLTMediatorFactory {

    private static final QName ATT_ORDER = new QName("order");

    @Override public Mediator createSpecificMediator(OMElement elem, Properties props) {


        OMAttribute attXslt = elem.getAttribute(ATT_KEY);
        OMAttribute attrAlias = elem.getAttribute(new QName("isAlias"));
        // Boolean.valueOf maps any value other than "true", ignoring case, to false, so
        // isAlias="1" leaves the flag false.
        Boolean isAlias = false;

        if(attrAlias != null){
            try {
                isAlias = Boolean.valueOf(attrAlias.getAttributeValue());
            } catch (Exception e){
                // Do nothing
            }
        }

        XSLTMediator transformMediator = null;

        if (attXslt != null) {

            transformMediator = new XSLTMediator(attXslt.getAttributeValue(), isAlias);

            // Alias mediators get no trace state, features or properties, and init is not called
            // for them.
            if(!isAlias) {
                // Features and properties are added before init runs.
                initMediator(elem, transformMediator);
                transformMediator.init();
            }

            boolean shldEnableDOM = false;
            // The DOM switch is set only when global properties are available; then a missing
            // pg.xslt.enableDOM key sets false, and "TRUE" sets true.
            Properties allProperties = PGPropertyPlaceholderConfigurer.getAllProperties();
            if (allProperties != null) {
                String property = allProperties.getProperty("pg.xslt.enableDOM");
                if (property != null) {
                    shldEnableDOM = Boolean.parseBoolean(property);
                }
                transformMediator.setUseDOMSourceAndResults(shldEnableDOM);
            }

        } else {
            handleException("The 'key' attribute is required for the XSLT mediator");
        }

        OMAttribute orderAttr = elem.getAttribute(ATT_ORDER);
        if (orderAttr != null) {
            String order = orderAttr.getAttributeValue();
            // The order must be a plain integer: "5" sets order 5, while "abc" makes
            // Integer.parseInt throw NumberFormatException.
            transformMediator.setOrder(Integer.parseInt(order));
        }

        return transformMediator;
    }

    /**
     * Initialize the given XSLT mediator from the XML configuration passed in:
     * trace state, features and mediator properties.
     *
     * @param elem  the XML element that contains config for the XSLT mediator
     * @param transformMediator the mediator to initialize
     */
    public void initMediator(OMElement elem, XSLTMediator transformMediator) {

        processTraceState(transformMediator, elem);

        // Each feature child needs both name and value attributes, and the trimmed value must be
        // exactly "true" or "false"; value " true " adds the trimmed name as true, while "yes"
        // goes to handleException.
        Iterator iter = elem.getChildrenWithName(FEATURE_Q);
        while (iter.hasNext()) {
            OMElement featureElem = (OMElement) iter.next();
            OMAttribute attName = featureElem.getAttribute(ATT_NAME);
            OMAttribute attValue = featureElem.getAttribute(ATT_VALUE);
            if (attName != null && attValue != null) {
                String name = attName.getAttributeValue();
                String value = attValue.getAttributeValue();
                if (name != null && value != null) {
                    if ("true".equals(value.trim())) {
                        transformMediator.addFeature(name.trim(), true);
                    } else if ("false".equals(value.trim())) {
                        transformMediator.addFeature(name.trim(), false);
                    } else {
                        handleException("The feature must have value true or "
                                        + "false");
                    }

                } else {
                    handleException("The valid values for both of the "
                                    + "name and value are " + "need");
                }
            } else {
                handleException("Both of the name and value attribute "
                        + "are required for a feature");
            }
        }

        // Properties declared on the element are added after all features have been processed.
        transformMediator.addAllProperties(MediatorPropertyFactory.getMediatorProperties(elem));

    }

}
