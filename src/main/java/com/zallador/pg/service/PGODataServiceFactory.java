/*
 * Reads OData metadata out of a service descriptor element. process looks up the EDMX element and
 * then the JSON service document, storing each on the given service, and isODataService counts a
 * descriptor as OData only when an EDMX element is found. Both lookups go through a child named
 * resources in the Synapse namespace, but the EDMX search starts from the document's root element
 * while the service document search starts from the element passed in.
 */
package com.zallador.pg.service;

import com.zallador.pg.exceptions.DeploymentException;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class PGODataServiceFactory {

    private static final QName RESOURCES_QNAME = new QName("http://ws.apache.org/ns/synapse", "resources");
    private static final QName SERVICE_DOCUMENT_QNAME = new QName("http://ws.apache.org/ns/synapse", "serviceDocument");
    private static final String EDMX_NS_URI = "http://docs.oasis-open.org/odata/ns/edmx";
    private static final QName EDMX_QNAME = new QName(EDMX_NS_URI, "Edmx");

    public static void process(PGODataService service, OMElement vsd) throws DeploymentException {
        OMElement edmx = obtainEdmxDocument(vsd);
        service.setEdmxDocument(edmx);
        // If the service document holds malformed JSON, the DeploymentException is thrown after
        // the EDMX element is already set on the service.
        JSONObject serviceDocument = obtainServiceDocument(vsd);
        service.setServiceDocument(serviceDocument);
    }

    public static boolean isODataService(OMElement vsd) {
        return obtainEdmxDocument(vsd) != null;
    }

    private static OMElement obtainEdmxDocument(OMElement vsd) {
        // Climbing to the outermost element lets callers pass any nested element of the
        // descriptor.
        while (vsd.getParent() instanceof OMElement) {
            vsd = (OMElement) vsd.getParent();
        }
        OMElement resources = vsd.getFirstChildWithName(RESOURCES_QNAME);
        if (resources == null) {
            return null;
        }
        // Matching is by local name only, so an Edmx child in any namespace qualifies, and only
        // the first one is returned.
        Iterator it = resources.getChildrenWithLocalName(EDMX_QNAME.getLocalPart());
        return it.hasNext() ? (OMElement) it.next() : null;
    }

    /**
     * Unlike the EDMX lookup, this searches under vsd itself; missing resources or
     * serviceDocument children yield an empty object.
     */
    private static JSONObject obtainServiceDocument(OMElement vsd) throws DeploymentException {
        OMElement resourcesElement = vsd.getFirstChildWithName(RESOURCES_QNAME);
        if (resourcesElement == null) {
            return new JSONObject();
        }
        OMElement serviceDocument = resourcesElement.getFirstChildWithName(SERVICE_DOCUMENT_QNAME);
        if (serviceDocument == null) {
            return new JSONObject();
        }
        Iterator nodes = serviceDocument.getChildren();
        try {
            while (nodes.hasNext()) {
                Object node = nodes.next();
                if (node instanceof OMText) {
                    OMText textNode = (OMText) node;
                    String text = textNode.getText().trim();
                    // Only text children are read, and the first whose trimmed text begins with
                    // '{' is parsed; whitespace between elements and child elements are skipped.
                    if (text.length() >= 2 && text.charAt(0) == '{') {
                        return new JSONObject(text);
                    }
                }
            }
        } catch (JSONException e) {
            Object[] params = new Object[] {e.getClass().getName(), e.getLocalizedMessage()};
            throw new DeploymentException(PGODataService.class, e, "0050.0687", params);
        }
        return new JSONObject();
    }

}
