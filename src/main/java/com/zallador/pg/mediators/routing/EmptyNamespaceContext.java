/*
 * Answers XPath prefix lookups from a snapshot of one element's declared namespaces, taken in
 * setElement, before falling back to the inherited SimpleNamespaceContext mappings. Until
 * setElement has been called, only the inherited mappings are used.
 */
package com.zallador.pg.mediators.routing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.jaxen.SimpleNamespaceContext;

/**
 * Resolves prefixes from the namespaces declared on the given element first
 * and falls back to the parent context for unknown prefixes.
 */
public class EmptyNamespaceContext extends SimpleNamespaceContext {

    private OMElement element;
    private Map nsMap;

    /**
     * The map is rebuilt only when the iterator is non-null; otherwise the map from an earlier
     * element stays in use.
     */
    public void setElement(OMElement element) {
        this.element = element;        
        Iterator allDeclaredNamespaces = element.getAllDeclaredNamespaces();
        if(allDeclaredNamespaces != null) {
            nsMap = new HashMap();
            while(allDeclaredNamespaces.hasNext()) {
                OMNamespace ns = (OMNamespace)allDeclaredNamespaces.next();
                // If a prefix appears more than once, the last declaration read wins.
                nsMap.put(ns.getPrefix(), ns.getNamespaceURI());
            }
        }
    }

    @Override
    public String translateNamespacePrefixToUri(String prefix) {
        // containsKey is used, so a prefix mapped to a null URI returns null instead of falling
        // back to the parent mappings.
        if(nsMap != null && nsMap.containsKey(prefix)) {
            return (String) nsMap.get(prefix);
        }
        return super.translateNamespacePrefixToUri(prefix);
    }

}
