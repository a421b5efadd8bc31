/*
 * Resolves XPath namespace prefixes first from the namespaces declared on the element passed to
 * setElement. Any prefix not found there falls back to the mappings held by the Jaxen
 * SimpleNamespaceContext base class.
 */
package com.zallador.pg.mediators.routing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.jaxen.SimpleNamespaceContext;

/**
 * Empty Namespace Context 
 *
 */
public class EmptyNamespaceContext extends SimpleNamespaceContext 
{
	private Map nsMap;
	
	public void setElement(OMElement element) 
	{
		Iterator allDeclaredNamespaces = element.getAllDeclaredNamespaces();
		if (allDeclaredNamespaces != null) 
		{
    		// Each call with a non-null iterator replaces the previous map. If the same prefix
    		// appears twice, the later put wins.
    		nsMap = new HashMap();
    		while (allDeclaredNamespaces.hasNext()) 
    		{
    			OMNamespace ns = (OMNamespace)allDeclaredNamespaces.next();
    			nsMap.put(ns.getPrefix(), ns.getNamespaceURI());
    		}
         }
    	
	}

    @Override
	public String translateNamespacePrefixToUri(String prefix) 
    {
	    if (nsMap != null && nsMap.containsKey(prefix)) 
	    {
	        return (String)nsMap.get(prefix);
	    }
	     
	    return super.translateNamespacePrefixToUri(prefix);
	}

}
