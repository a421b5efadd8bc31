package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.xslt.XSLTListMediator;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Creates a XSLTList Mediator
 */

public class XSLTListMediatorFactory extends AbstractListMediatorFactory {

    public static final String BEAN_NAME="xsltListMediatorFactory";
    public static final QName LIST_Q
        = new QName("http://ws.apache.org/ns/synapse", "xsltTransformation");

    public QName getTagQName() {
        return LIST_Q;
    }

    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {

        XSLTListMediator mediator = new XSLTListMediator();
        Iterator listIterator = elem.getChildrenWithLocalName("xsltList");

        OMElement listElements = null;
        if (listIterator != null && listIterator.hasNext()) {
            listElements = (OMElement)listIterator.next();
        }

        // process children
        if (listElements != null) {
            addChildren(listElements, mediator, properties);
        }
        return mediator;
	}

}
