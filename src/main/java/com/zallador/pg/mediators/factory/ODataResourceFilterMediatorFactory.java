/*
 * Builds an ODataResourceFilterMediator from a resourceFilters element, turning each
 * resourceFilter child into a ResourceInfo that holds a path and its allowed method names.
 * Trailing wildcards are cut from paths, and children without a paths attribute are skipped.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.ODataResourceFilterMediator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

/**
 * Limits this factory to OData services when it is chosen through
 * MediatorFactoryManager.getMediator.
 */
@SupportedServiceTypes(ServiceType.ODATA)
public class ODataResourceFilterMediatorFactory implements MediatorFactory {

	private static final QName RESOURCE_FILTERS_Q = new QName("http://ws.apache.org/ns/synapse","resourceFilters");
	private static final QName RESOURCE_FILTER_Q = new QName("http://ws.apache.org/ns/synapse","resourceFilter");
	private static final QName ATT_PATHS_Q = new QName("paths");
	private static final QName ATT_METHODS_Q = new QName("methods");

	@Override
	public Mediator createMediator(OMElement elem, Properties p) {

		// Returning null for a wrong tag lets MediatorFactoryManager.getMediator fall back to the
		// Synapse finder.
		if (elem == null || !elem.getQName().equals(getTagQName())) {
			return null;
		}

		// An element with no resourceFilter children still yields a mediator, with an empty list.
		List<ResourceInfo> resourcesList = new ArrayList<ResourceInfo>();

		Iterator<OMElement> iter = elem.getChildrenWithName(RESOURCE_FILTER_Q);

		while (iter.hasNext()) {

			OMElement resourcesEl = iter.next();

			String paths = resourcesEl.getAttributeValue(ATT_PATHS_Q);

			if (paths != null) {
				if (paths.length() > 2 && paths.endsWith("/*")) {
					paths = paths.substring(0, paths.length() - 2);
				} else if (paths.endsWith("*")) {
					paths = paths.substring(0, paths.length() - 1);
				}

				List<String> resourceMethods = getMethods(resourcesEl);
				resourcesList.add(new ResourceInfo(paths, resourceMethods));
			}
		}

		return new ODataResourceFilterMediator(resourcesList);
	}

	@Override
	public QName getTagQName() {
		return RESOURCE_FILTERS_Q;
	}

	/**
	 * Splits the comma separated methods attribute into a list of non-empty method names.
	 */
	private List<String> getMethods(OMElement resourcesEl) {
		List<String> resourceMethods = new ArrayList<String>();
		String methodsAttribute = resourcesEl.getAttributeValue(ATT_METHODS_Q);
		if (methodsAttribute != null) {
			// Example: "GET, ,POST" yields [GET, POST]; case and duplicates are kept as written.
			String[] methodsArray = methodsAttribute.split(",");
			for (String ma : methodsArray) {
				String method = ma.trim();
				if (!method.isEmpty()) {
					resourceMethods.add(method);
				}
			}
		}
		return resourceMethods;
	}


	/**
	 * This structure holds the OData resource path and its allowed methods
	 */
	public static class ResourceInfo {

		private String resource;
		private List<String> methods;

		ResourceInfo(String resource, List<String> methods ) {
			// Every ResourceInfo path starts with "/". A null methods list becomes empty, and a
			// list that is given is stored without copying.
			if (resource == null || !resource.startsWith("/")) {
				throw new IllegalArgumentException("invalid resource parameter");
			}
			this.resource = resource;
			this.methods = methods == null ? new ArrayList<String>() : methods;
		}

		public String getResource() {
			return resource;
		}

		public List<String> getMethods() {
			return methods;
		}
	}
}
