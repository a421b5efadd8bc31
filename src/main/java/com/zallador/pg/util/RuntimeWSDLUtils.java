/*
 * Rewrites a SOAP API's WSDL in place into the form the gateway exposes. The public modifyWsdl
 * parses the WSDL string and then runs fixed steps on the tree. It strips WS-Policy and
 * WS-Addressing markup, records each binding's port type and SOAP version, and replaces the
 * service's ports with one renamed copy per enabled transport. It then drops bindings and port
 * types no longer referenced, appends HTTP GET/POST bindings and ports for REST-invokable
 * operations, and, when the API's transports include jms, switches SOAP binding transports to
 * SOAP/JMS. The steps share maps and sets that each one fills for the next, so their order is
 * fixed.
 */
package com.zallador.pg.util;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;

/**
 * wsdl utility class.
 */
public class RuntimeWSDLUtils {

	/**
	 * Shared logger; its logAndThrowException reports the message codes used below with a
	 * "badRequest" category.
	 */
	private static LogUtils log = new LogUtils(RuntimeWSDLUtils.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	
	/**
	 * Policy keys passed to getTransportsForAPI when no transports are supplied, so the API's
	 * entry-protocol and JMS-requirement policies decide which transports the WSDL advertises.
	 */
	private static final String[] ENTRY_PROTOCOL_POLICIES = new String[] { "entryProtocolPolicy", "requireJMS" };

	/**
	 * Delegates to RuntimeHttpUtils with the caller's policy keys; getTransports uses it with
	 * ENTRY_PROTOCOL_POLICIES.
	 */
	public static Collection<String> getTransportsForAPI(GatewayAPI api, String[] policyActionTemplateKeys) {
		return RuntimeHttpUtils.getTransportsForAPI(api, policyActionTemplateKeys);
	}

	/**
	 * Casts the API definition to SOAPAPI, so it only works for SOAP APIs; an empty transports
	 * array makes modifyServicesSection derive transports from the API's policies. The returned
	 * element is the parsed tree after in-place modification.
	 */
	public static OMElement modifyWsdl(GatewayAPI api, String... transports) throws Exception {
		String wsdl = ((SOAPAPI) api.getApiDefinition()).getWsdl();
		OMElement xml = getWSDLOMElement(wsdl);

		// A null tree is reported as message 0001.0036 instead of being modified.
		if (xml == null) {
			log.logAndThrowException("0001.0036", new Object[] {}, "error", "badRequest");
		} else {
			modifyWsdl(api, xml, transports);
		}

		return xml;
	}

	/**
	 * Converts Axiom and StAX parse failures into the logged message 0001.0035, carrying the
	 * parser's message.
	 */
	private static OMElement getWSDLOMElement(String wsdl) throws Exception {
		OMElement xml = null;
		try {
			xml = CommonUtils.createOMElement(wsdl);
		} catch (OMException | XMLStreamException xmle) {
			log.logAndThrowException("0001.0035", new Object[] { xmle.getMessage() }, "error", "badRequest");
		}
		return xml;
	}

	/**
	 * bindingsMap maps binding name to "soap" or "soap12", and portTypeBindingMap maps binding
	 * name to port-type local name. bindingsToBeAdded collects the bindings referenced by kept
	 * ports, and portTypesToBeAdded collects the port types of kept bindings.
	 */
	private static void modifyWsdl(GatewayAPI api, OMElement xml, String... transports) throws Exception {
		Map<String, String> bindingsMap = new HashMap<>();
		Map<String, String> portTypeBindingMap = new HashMap<>();
		Set<String> bindingsToBeAdded = new HashSet<>();
		Set<String> portTypesToBeAdded = new HashSet<>();
		// First pass over bindings: both maps must be complete before the service section is
		// rewritten, because port handling looks up binding transports in bindingsMap.
		Iterator child = xml.getChildrenWithLocalName("binding");

		while (child.hasNext()) {
			OMElement each = (OMElement) child.next();
			removeNestedPolicyElement(each);
			creatingBindingsMap(bindingsMap, "http://schemas.xmlsoap.org/wsdl/", each, portTypeBindingMap);
			removeElement(each, "UsingAddressing");
		}
		// Second pass over all top-level children; removal goes through the iterator so the walk
		// continues past removed Policy and UsingPolicy elements.
		child = xml.getChildElements();
		while (child.hasNext()) {
			OMElement each = (OMElement) child.next();

			if ("Policy".equals(each.getLocalName()) || "UsingPolicy".equals(each.getLocalName())) {
				child.remove();
			} else if ("message".equals(each.getLocalName())) {
				removePolicyElements(each);
			} else if ("portType".equals(each.getLocalName())) {
				removeNestedPolicyElement(each);
			} else if ("service".equals(each.getLocalName())) {
				modifyServicesSection(api, bindingsMap, each, bindingsToBeAdded, transports);
			}
		}
		// Must run after the service rewrite has filled bindingsToBeAdded, and before
		// removeUnnecessaryPorts, which reads the port types this call records.
		removeUnnecessaryBindings(api, xml, bindingsToBeAdded, portTypesToBeAdded);
		removeUnnecessaryPorts(api, xml, portTypeBindingMap, bindingsToBeAdded, portTypesToBeAdded);
		
		// Filled by createDefaultHTTPBinding and read by createDefaultHTTPPort, so a port is added
		// only for a verb that actually got a binding.
		List<OMElement> postOperations=new ArrayList<>();
		List<OMElement> getOperations=new ArrayList<>();
		createDefaultHTTPBinding(api, xml, postOperations, getOperations);
		createDefaultHTTPPort(api, xml, postOperations, getOperations);
		// Runs last; the HTTP bindings added above have no bindingsMap entry, so only the original
		// SOAP bindings can be switched to JMS.
		updateBindings(api, xml, bindingsMap);
	}

	/**
	 * Uses only the first service and its first port, which after the rewrite is the first renamed
	 * copy. It reuses that port's binding prefix and address location. For binding
	 * "tns:StockSoapBinding" and API name "Stock", the result is "tns:StockHttpBinding", and
	 * addPortElement appends "POST" to match the binding name "StockHttpBindingPOST".
	 */
	private static void createDefaultHTTPPort(GatewayAPI api, OMElement xml, List<OMElement> postOperations, List<OMElement> getOperations) {
		Iterator child = xml.getChildrenWithLocalName("service");
		if (child.hasNext()) {
			OMElement serviceElement = (OMElement) child.next();
			String bindingValue="";
			String locationValue="";
			Iterator portsIterator = serviceElement.getChildrenWithLocalName("port");
			if (portsIterator.hasNext()) {
				OMElement portElement = (OMElement) portsIterator.next();
				
				bindingValue = portElement.getAttributeValue(new QName("binding"));
				// Keeps only the namespace prefix and its colon; an unprefixed binding yields an
				// empty prefix.
				String bindingNS = bindingValue.contains(":") ? bindingValue.split(":")[0] + ":" : "";
				bindingValue = bindingNS + api.getApiName() + "HttpBinding";
				Iterator addressIterator = portElement.getChildrenWithLocalName("address");
				
				if (addressIterator.hasNext()) {
					OMElement addressElement = (OMElement) addressIterator.next();
					locationValue = addressElement.getAttributeValue(new QName("location"));
				}
				
			}
			OMFactory factory = OMAbstractFactory.getOMFactory();
			if (!postOperations.isEmpty()) {
				addPortElement(api, xml, serviceElement, bindingValue, locationValue, factory, "POST");
			}
			
			if (!getOperations.isEmpty()) {
				addPortElement(api, xml, serviceElement, bindingValue, locationValue, factory, "GET");
			}
		}
	}

	/**
	 * Builds a port named apiName + "Http" + verb in the root's WSDL namespace, with an
	 * http:address child whose location is copied from the existing port (empty if there was
	 * none).
	 */
	private static void addPortElement(GatewayAPI api, OMElement xml, OMElement serviceElement, String bindingValue,
			String locationValue, OMFactory factory, String operationType) {
		OMElement httpPort=factory.createOMElement(new QName(xml.getNamespaceURI(), "port"));
		httpPort.addAttribute("name", (api.getApiName() + "Http"+operationType), null);
		httpPort.addAttribute("binding", (bindingValue+operationType), null);
		OMElement addressElement = factory.createOMElement(new QName("http://schemas.xmlsoap.org/wsdl/http/",
				"address"));
		addressElement.addAttribute("location",locationValue, null);
		httpPort.addChild(addressElement);
		serviceElement.addChild(httpPort);
	}

	/**
	 * Despite its name, this prunes portType elements. A port type is dropped unless a kept
	 * binding referenced it. A kept port type loses invisible operations when portTypeBindingMap
	 * links it to a binding in bindingsToBeAdded.
	 */
	private static void removeUnnecessaryPorts(GatewayAPI api, OMElement xml, Map<String, String> portTypeBindingMap,
			Set<String> bindingsToBeAdded, Set<String> portTypesToBeAdded) {
		Iterator child = xml.getChildrenWithLocalName("portType");
		while (child.hasNext()) {
			OMElement each = (OMElement) child.next();
			String portTypeName = each.getAttributeValue(new QName("name"));
			if(!portTypesToBeAdded.contains(portTypeName)) {
				child.remove();
			}else {
				for (Map.Entry<String, String> entry : portTypeBindingMap.entrySet()) {
					if(portTypeName.equals(entry.getValue())) {
						if(bindingsToBeAdded.contains(entry.getKey())) {
							removeInvisibleOperation(api, each);
						}
					}
				}
			}
		}
	}

	/**
	 * A binding survives only if a rewritten port references it by local name. Each survivor
	 * records its port type's local name, for example "tns:StockPortType" becomes "StockPortType",
	 * and loses operations the API marks invisible.
	 */
	private static void removeUnnecessaryBindings(GatewayAPI api, OMElement xml, Set<String> bindingsToBeAdded,
			Set<String> portTypesToBeAdded) {
		Iterator child = xml.getChildrenWithLocalName("binding");
		while (child.hasNext()) {
			OMElement each = (OMElement) child.next();
			String bindingName = each.getAttributeValue(new QName("name"));
			if(!bindingsToBeAdded.contains(bindingName)) {
				child.remove();
			}else {
				String type = each.getAttributeValue(new QName("type"));
				type = CommonUtils.getLastPart(":", type);
				portTypesToBeAdded.add(type);
				removeInvisibleOperation(api, each);
			}
		}
	}

	/**
	 * Covers both the 2004/09 WS-Policy namespace and the W3C one; child elements are matched by
	 * local name only, in any namespace.
	 */
	private static void removePolicyElements(OMElement element) {
		removeAttribute(element, new QName("http://schemas.xmlsoap.org/ws/2004/09/policy", "PolicyURIs"));
		removeAttribute(element, new QName("http://www.w3.org/ns/ws-policy", "PolicyURIs"));
		removeElement(element, "Policy");
		removeElement(element, "PolicyReference");
	}

	/**
	 * A missing attribute is a no-op.
	 */
	private static void removeAttribute(OMElement element, QName attribute) {
		OMAttribute actionAttr = element.getAttribute(attribute);
		if (actionAttr == null) {
			return;
		}
		element.removeAttribute(actionAttr);

	}

	/**
	 * Removes every direct child with this local name, whatever its namespace; deeper descendants
	 * are untouched.
	 */
	private static void removeElement(OMElement element, String toBeRemovedElement) {

		Iterator policies = element.getChildrenWithLocalName(toBeRemovedElement);
		if (policies == null) {
			return;
		}
		while (policies.hasNext()) {
			policies.next();
			policies.remove();
		}
	}

	/**
	 * Records the port type of each binding and, for bindings in the given namespace,
	 * the transport suffix of the namespace (e.g. "soap", "soap12").
	 */
	private static void creatingBindingsMap(Map<String, String> bindingsMap, String namespace, OMElement each, Map<String, String> portTypeBindingMap) {
		String name = each.getAttributeValue(new QName("name"));
		String type = each.getAttributeValue(new QName("type"));
		type = CommonUtils.getLastPart(":", type);
		portTypeBindingMap.put(name, type);
		Iterator bindings = each.getChildrenWithLocalName("binding");
		if (bindings.hasNext()) {
			OMElement binding = (OMElement) bindings.next();
			String namespaceUri = binding.getNamespaceURI();
			if (namespaceUri.startsWith(namespace)) {
				String prefix = namespaceUri.substring(namespace.length(), namespaceUri.length() - 1);
				bindingsMap.put(name, prefix);
			}
		}
	}

	/**
	 * Cleans three levels: the element itself, each of its operation children (including Anonymous
	 * elements), and each child of those operations (input, output, fault). At the deepest level
	 * it also drops the WS-Addressing WSDL Action attribute.
	 */
	private static void removeNestedPolicyElement(OMElement element) {
		removePolicyElements(element);
		Iterator operations = element.getChildrenWithLocalName("operation");
		if (operations == null) {
			return;
		}
		while (operations.hasNext()) {
			OMElement operation = (OMElement) operations.next();
			removePolicyElements(operation);
			removeElement(operation, "Anonymous");
			Iterator messages = operation.getChildElements();
			if (messages == null) {
				continue;
			}
			while (messages.hasNext()) {
				OMElement message = (OMElement) messages.next();
				removePolicyElements(message);
				String namespace = "http://www.w3.org/2006/05/addressing/wsdl";
				removeAttribute(message, new QName(namespace, "Action"));
			}
		}

	}

	/**
	 * Takes the port type and operation names from the first binding left after pruning; with no
	 * bindings, operationNames stays empty and nothing is added. Only operations that are enabled,
	 * REST-invokable and present in that binding produce HTTP operations.
	 */
	private static void createDefaultHTTPBinding(GatewayAPI api, OMElement xml, List<OMElement> postOperations, List<OMElement> getOperations) {

		String bindingType = null;
		Iterator child = xml.getChildrenWithLocalName("binding");
		Set<String> operationNames=new HashSet<>();
		if (child.hasNext()) {
			OMElement binding = (OMElement) child.next();
			bindingType = binding.getAttributeValue(new QName("type"));
			
			
			Iterator operationsIterator = binding.getChildrenWithLocalName("operation");
			
			while(operationsIterator.hasNext()) {
				OMElement operation = (OMElement) operationsIterator.next();
				operationNames.add(operation.getAttributeValue(new QName("name")));
			}
			log.getLOG_RES().logger().traceString(()-> "Operation names to be added to the wsdl "+operationNames);
		}

		OMFactory factory = OMAbstractFactory.getOMFactory();
		
		Set<SOAPOperation> operations = ((SOAPAPI) api.getApiDefinition()).getOperationsInfo();
		for (SOAPOperation operation : operations) {
			if (operation.getEnabled() && operation.getIsRESTInvokeEnabled() && operationNames.contains(operation.getName())) {
				// Uses the configured invoke path, or "/" plus the operation name when none is
				// set, for example "/getQuote".
				String operationPath= operation.getRestEnabledPath().getInvokePath()==null?"/"+operation.getName():operation.getRestEnabledPath().getInvokePath();
				Operation postOperation = operation.getRestEnabledPath().getPost();
				// The same builder serves both verbs; the final argument selects POST-style or
				// GET-style input, and a null verb definition adds nothing.
				addHttpPostBinding(xml, factory, postOperations, operation, operationPath, postOperation, "post");
				Operation getOperation = operation.getRestEnabledPath().getGet();
				addHttpPostBinding(xml, factory, getOperations, operation, operationPath, getOperation, "get");
			}else {
				log.getLOG_RES().logger().traceString(()-> operation.getName()+" is skipped");
			}
			
		}
		addHttpBindingIfRequired(api, xml, bindingType, factory, "POST", postOperations);
		addHttpBindingIfRequired(api, xml, bindingType, factory, "GET", getOperations);

	}

	/**
	 * Creates a binding named apiName + "HttpBinding" + verb that shares the first binding's port
	 * type. It holds an http:binding verb marker followed by the collected operations and is
	 * appended at the end of the definitions.
	 */
	private static void addHttpBindingIfRequired(GatewayAPI api, OMElement xml, String bindingType, OMFactory factory, String verb, List<OMElement> operations) {
		if (operations.isEmpty()) {
			return;
		}
		
		OMElement httpBinding = factory.createOMElement(new QName(xml.getNamespaceURI(), "binding"));
		httpBinding.addAttribute("name", (api.getApiName() + "HttpBinding"+verb), null);
		httpBinding.addAttribute("type", bindingType, null);	
		OMElement httpVerbElement = factory.createOMElement(new QName("http://schemas.xmlsoap.org/wsdl/http/",
				"binding"));
		httpVerbElement.addAttribute("verb", verb, null);
		httpBinding.addChild(httpVerbElement);
		
		operations.forEach(httpBinding::addChild);
		xml.addChild(httpBinding);
	}

	/**
	 * Builds a WSDL operation with an http:operation location, an input and an output, and adds it
	 * to the given list only when the verb's Operation is non-null.
	 */
	private static void addHttpPostBinding(OMElement xml, OMFactory factory, List<OMElement> postOperations,
			SOAPOperation operation, String operationPath, Operation postOperation,String operationType) {
		if (postOperation != null) {
			OMElement wsdlOperationElement=factory.createOMElement( new QName(xml.getNamespaceURI(), "operation"));
			wsdlOperationElement.addAttribute("name", operation.getName(), null);
			
			OMElement httpOperationElement = factory.createOMElement(new QName("http://schemas.xmlsoap.org/wsdl/http/",
					"operation"));
			httpOperationElement.addAttribute("location", operationPath, null);
			
			OMElement inputElement = factory.createOMElement(new QName(xml.getNamespaceURI(), "input"));
			OMElement inputContentElement=null;
			if("post".equals(operationType)) {
				// Uses the first declared consumes type, or "application/json" when none is
				// declared; POST input is a MIME content bound to the "parameters" part.
				String consumes = postOperation.getConsumes()==null?"application/json":postOperation.getConsumes().get(0);
				inputContentElement = factory.createOMElement(new QName("http://schemas.xmlsoap.org/wsdl/mime/",
						"content"));
				inputContentElement.addAttribute("type", consumes, null);	
				inputContentElement.addAttribute("part", "parameters", null);
			}else if ("get".equals(operationType)) {
				inputContentElement = factory.createOMElement(new QName("http://schemas.xmlsoap.org/wsdl/http/",
						"urlencoded"));
			}
							
			inputElement.addChild(inputContentElement);
			
			// The output always uses MIME content with the first declared produces type,
			// defaulting to "application/json".
			String produces = postOperation.getProduces()==null?"application/json":postOperation.getProduces().get(0);
			OMElement outputElement = factory.createOMElement(new QName(xml.getNamespaceURI(), "output"));
			OMElement outputContentElement = factory.createOMElement(new QName("http://schemas.xmlsoap.org/wsdl/mime/",
					"content"));
			outputContentElement.addAttribute("type", produces, null);
			outputContentElement.addAttribute("part", "parameters", null);
			outputElement.addChild(outputContentElement);
			
			
			wsdlOperationElement.addChild(httpOperationElement);
			wsdlOperationElement.addChild(inputElement);	
			wsdlOperationElement.addChild(outputElement);
			postOperations.add(wsdlOperationElement);
		}
	}

	/**
	 * Uses the transports derived from the API's policies, not any passed to modifyWsdl. Bindings
	 * are changed only when "jms" is among them, and only those recorded in bindingsMap as soap or
	 * soap12.
	 */
	private static void updateBindings(GatewayAPI api, OMElement xml, Map<String, String> bindingsMap) {
		List<String> transports = getTransports(api, log.getLogger());
		if (!transports.contains("jms")) {
			return;
		}
		Iterator<OMElement> bindings = xml.getChildrenWithLocalName("binding");

		while (bindings.hasNext()) {
			OMElement binding = bindings.next();
			String bindingName = binding.getAttributeValue(new QName("name"));
			String bindingTransport = bindingsMap.get(bindingName);

			if ("soap".equals(bindingTransport)) {
				updateBindingTransportURI(binding, "http://schemas.xmlsoap.org/wsdl/soap/");
			} else if ("soap12".equals(bindingTransport)) {
				updateBindingTransportURI(binding, "http://schemas.xmlsoap.org/wsdl/soap12/");
			}
		}
	}

	/**
	 * Finds the SOAP binding child in the version's namespace and, if it declares a transport,
	 * replaces it with the SOAP/JMS transport URI.
	 */
	private static void updateBindingTransportURI(OMElement binding, String namespace) {
		OMElement soapBinding = binding.getFirstChildWithName(new QName(namespace, "binding"));
		OMAttribute transportAttr = soapBinding.getAttribute(new QName("transport"));
		if (transportAttr != null) {
			transportAttr.setAttributeValue("http://www.w3.org/2010/soapjms/");
		}
	}

	/**
	 * Renames the service to the API name. The child iterator is passed to modifyPortsSection so
	 * it can remove the current port. Copies are collected in portsToBeAdded and appended only
	 * after the loop, so the loop never revisits them.
	 */
	private static void modifyServicesSection(GatewayAPI api, Map<String, String> bindingsMap, OMElement each, Set<String> bindingsToBeAdded, String... providedTransports)
			throws Exception {
		removePolicyElements(each);
		OMAttribute attr = each.getAttribute(new QName("name"));
		attr.setAttributeValue(api.getApiName());
		// Supplied transports take precedence; null or empty falls back to the API's
		// policy-derived list.
		List<String> transports = providedTransports==null || providedTransports.length==0? getTransports(api, log.getLogger()): new ArrayList<String>(Arrays.stream(providedTransports).collect(Collectors.toList()));

		Iterator ports = each.getChildElements();
		List<OMElement> portsToBeAdded = new ArrayList<>();
		String soapVersion = "";
		while (ports.hasNext()) {
			OMElement eachPort = (OMElement) ports.next();
			if ("port".equals(eachPort.getLocalName())) {
				removePolicyElements(eachPort);
				removeElement(eachPort, "UsingAddressing");
				removeElement(eachPort, "EndpointReference");
				soapVersion = modifyPortsSection(bindingsMap, transports, ports, portsToBeAdded, soapVersion, eachPort);
			}
		}
		
		
		
		// Turns the internal "soap" key into "soap1.1" for the message below; it holds the SOAP
		// version of the last SOAP port seen.
		if ("soap".equals(soapVersion)) {
			soapVersion = "soap1.1";
		}
		
		// Having no copied port left means no enabled transport matched, which is reported as
		// 0001.0069 with that SOAP version.
		if (portsToBeAdded.isEmpty()) {
			log.logAndThrowException("0001.0069", new Object[] { soapVersion }, "info", "badRequest");
		}
		
		for (OMElement port : portsToBeAdded) {
			each.addChild(port);
			String binding = port.getAttributeValue(new QName("binding"));
			// Records the binding's local name so removeUnnecessaryBindings keeps it.
			bindingsToBeAdded.add(CommonUtils.getLastPart(":", binding));
		}

	}

	/**
	 * Removes the given port and, for SOAP ports whose transport is enabled, queues one
	 * renamed copy per enabled HTTP/JMS transport.
	 *
	 * @return the SOAP version of the port, or the given soapVersion if its transport cannot be determined
	 */
	private static String modifyPortsSection(Map<String, String> bindingsMap, List<String> transports, Iterator ports,
			List<OMElement> portsToBeAdded, String soapVersion, OMElement eachPort) {
		String binding = eachPort.getAttributeValue(new QName("binding"));
		binding = CommonUtils.getLastPart(":", binding);
		String bindingTransport = bindingsMap.get(binding);
		
		// Falls back to the address element's namespace, for example ".../wsdl/http/" gives
		// "http", when the binding was not recorded in the first pass.
		if(bindingTransport==null) {
			Iterator addressIterator = eachPort.getChildrenWithLocalName("address");
			if (addressIterator.hasNext()) {
				OMElement addressElement = (OMElement) addressIterator.next();
				String namespaceUri = addressElement.getNamespaceURI();
				if (namespaceUri.startsWith("http://schemas.xmlsoap.org/wsdl/")) {
					bindingTransport = namespaceUri.substring("http://schemas.xmlsoap.org/wsdl/".length(),
							namespaceUri.length() - 1);
				} 
			} 
		}
		// An undeterminable transport leaves the port in place without queuing a copy.
		if(bindingTransport==null) {
			return soapVersion;
		}
		
		if (bindingTransport.startsWith("soap")) {
			soapVersion = bindingTransport;
		}
		// With transports ["soap12", "http", "jms"], a soap12 port "StockPort" becomes
		// "StockPortsoap12http" and "StockPortsoap12jms" and the original is removed. If "soap12"
		// is not listed, the port is simply removed. Any transport starting with "http", "https"
		// included, gets a copy.
		if (transports.contains(bindingTransport)) {
			if (bindingTransport.startsWith("soap")) {
				for (String transport : transports) {
					if (transport.startsWith("http") || "jms".equals(transport)) {
						OMElement clonedPort = eachPort.cloneOMElement();
						OMAttribute clonedAttrPort = clonedPort.getAttribute(new QName("name"));
						String appendLast = (bindingTransport + transport);
						// Skips re-appending when the name already ends with the suffix, so a WSDL
						// rewritten earlier keeps stable port names.
						if (!clonedAttrPort.getAttributeValue().endsWith(appendLast)) {
							clonedAttrPort.setAttributeValue(clonedAttrPort.getAttributeValue() + appendLast);
						}
						portsToBeAdded.add(clonedPort);
					}
				}
				ports.remove();
			} else if (bindingTransport.startsWith("http")) {
				// Original HTTP ports are removed even when http is enabled; HTTP access is
				// advertised through the generated ports instead.
				ports.remove();
			}
		} else {
			ports.remove();
		}
		return soapVersion;
	}

	/**
	 * Drops each operation whose name the SOAP definition reports as not visible; the element can
	 * be a binding or a port type.
	 */
	private static void removeInvisibleOperation(GatewayAPI api, OMElement each) {
		Iterator operations = each.getChildrenWithLocalName("operation");

		while (operations.hasNext()) {
			OMElement operation = (OMElement) operations.next();
			OMAttribute operationAttr = operation.getAttribute(new QName("name"));
			String operationName = operationAttr.getAttributeValue();

			if (!((SOAPAPI) api.getApiDefinition()).isSoapOperationVisible(operationName)) {
				operations.remove();
			}
		}
	}
	
	/**
	 * Logs 0001.0077 with the API id when no transport could be derived and a logger is given,
	 * then returns a new mutable list.
	 */
	public static List<String> getTransports(GatewayAPI api, PGLogger logger) {
		Collection<String> transports = getTransportsForAPI(api, ENTRY_PROTOCOL_POLICIES);
		if (CollectionUtils.eitherNullOrEmpty(transports) && logger != null) {
			logger.error("0001.0077", new Object[] { api.getId() });
		}
		return new ArrayList<String>(transports);
	}	
}
