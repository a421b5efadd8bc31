/*
 * Builds a FaultCriteriaAnyMediator from a fault-criteria configuration element, with one
 * FaultCriteriaAll group for each fault-criteria-all child. createMediator walks the groups.
 * createCriterialAll turns each group's fault-criteria children into criteria through
 * createFaultCriteria, turns its other children into processing-step mediators through
 * createMediators, and attaches a custom error variables processor. XPath strings for criteria and
 * custom variables pass through processXPath, which collects namespace bindings and rejects
 * unparseable expressions with a DeploymentException. Every helper appends to one shared
 * StringBuffer, and createMediator logs it once as a deployment summary for the virtual service.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.CustomErrorVariable;
import com.zallador.pg.mediators.CustomErrorVariablesProcessor;
import com.zallador.pg.mediators.FaultCriteria;
import com.zallador.pg.mediators.FaultCriteriaAll;
import com.zallador.pg.mediators.FaultCriteriaAnyMediator;
import com.zallador.pg.mediators.HeaderFaultCriteria;
import com.zallador.pg.mediators.InvokeESBMediator;
import com.zallador.pg.mediators.InvokeESBMediatorFactory;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.mediators.RequestResponseProcessingMediator;
import com.zallador.pg.mediators.ResponseCodeFaultCriteria;
import com.zallador.pg.mediators.XpathFaultCriteria;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * The annotation lists the service types this factory applies to, and getTagQName reports
 * fault-criteria-any as the element it handles.
 */
@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST,
		ServiceType.ODATA })
public class FaultCriteriaMediatorFactory implements MediatorFactory {

	// Element names are in the Synapse namespace, while the names used for attributes (type,
	// expression, prefix, uri, name, payload-type) carry no namespace, to match unqualified XML
	// attributes.
	private static final QName FAULTCRITERIAANY_Q = new QName("http://ws.apache.org/ns/synapse", "fault-criteria-any");

	private static final QName FAULTCRITERIASALL_Q = new QName("http://ws.apache.org/ns/synapse", "fault-criteria-all");

	private static final QName FAULTCRITERIA_Q = new QName("http://ws.apache.org/ns/synapse", "fault-criteria");

	private static final QName HEADERNAME_Q = new QName("http://ws.apache.org/ns/synapse", "header-name");

	private static final QName HEADERVALUE_Q = new QName("http://ws.apache.org/ns/synapse", "header-value");

	private static final QName TYPE_Q = new QName("type");

	private static final QName XPATH_Q = new QName("http://ws.apache.org/ns/synapse", "xpath");

	private static final QName EXPRESSION_Q = new QName("expression");

	private static final QName NS_Q = new QName("http://ws.apache.org/ns/synapse", "namespace");

	private static final QName PREFIX_ATTR_Q = new QName("prefix");

	private static final QName URI_ATTR_Q = new QName("uri");

	private static final QName RESPONSE_CODE_Q = new QName("http://ws.apache.org/ns/synapse", "native-response-code");

	private static final QName CUSTOMERRORVARIABLES_Q = new QName("http://ws.apache.org/ns/synapse",
			"custom-error-variables");

	private static final QName CUSTOMERRORVARIABLE_Q = new QName("http://ws.apache.org/ns/synapse",
			"custom-error-variable");

	private static final QName NAME_Q = new QName("name");

	private static final QName PAYLOAD_TYPE_Q = new QName("payload-type");

	private static final QName VALUE_Q = new QName("http://ws.apache.org/ns/synapse", "value");

	private final static PGLoggingResources LOG_RES = new PGLoggingResources(FaultCriteriaMediatorFactory.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);

	private final static WmJournalLogger log = LOG_RES.logger();

	@Override
	public Mediator createMediator(OMElement elem, Properties props) {

		// The mediator is returned even when elem is null or holds no groups, so callers never get
		// null from this method.
		FaultCriteriaAnyMediator mediator = new FaultCriteriaAnyMediator();
		// props must be non-null because getProperty is called on it directly; absent properties
		// just give null names.
		String serviceName = props.getProperty("VirtualService_Name");
		String serviceDisplayName = props.getProperty("VirtualService_Display_Name");
		mediator.setVirtualServiceName(serviceName);

		if (elem != null) {

			StringBuffer deployMessage = new StringBuffer();
			// Only direct children with the fault-criteria-all QName are read, in document order,
			// numbered from 1 in the summary; the second group appears as "Fault Criterias Group
			// No:2".
			Iterator faultCriteriaAllItr = elem.getChildrenWithName(FAULTCRITERIASALL_Q);
			for (int i = 1; faultCriteriaAllItr.hasNext(); i++) {

				OMElement allElement = (OMElement) faultCriteriaAllItr.next();

				if (allElement != null) {

					deployMessage.append("Fault Criterias Group No:").append(i).append('\n');
					FaultCriteriaAll faultCriteriaAll = createCriterialAll(allElement, props, deployMessage);
					mediator.addCriteriaAll(faultCriteriaAll);

				}
			}
			// One info entry per deployment carries the whole summary built by all helpers, keyed
			// by the display name rather than by the internal service name.
			log.info("0070.0159", new Object[] { serviceDisplayName, deployMessage.toString() });

		}

		return mediator;
	}

	/**
	 * Parse a fault-criteria-all element and create the FaultCriteriaAll object
	 * for fault processing: its fault-criteria children, the processing steps
	 * and the custom error variables.
	 */
	private FaultCriteriaAll createCriterialAll(OMElement faultCriteriaChilds, Properties props,
			StringBuffer deployMessage) {

		FaultCriteriaAll criteriaAll = new FaultCriteriaAll();
		deployMessage.append("Criterias:\n");
		// Criteria are added in the order of the fault-criteria children; the counter restarts at
		// 1 for each group, so criterion numbers in the summary are local to their group.
		Iterator criteriasItr = faultCriteriaChilds.getChildrenWithName(FAULTCRITERIA_Q);

		for (int i = 1; criteriasItr.hasNext(); i++) {

			OMElement criteria = (OMElement) criteriasItr.next();
			FaultCriteria faultCriteria = createFaultCriteria(criteria, deployMessage, i);
			criteriaAll.addCriteria(faultCriteria);
		}

		deployMessage.append("Error Processing Steps:\n");

		List<RequestResponseProcessingMediator> preprocessingSteps = new ArrayList<RequestResponseProcessingMediator>();
		List<RequestResponseProcessingMediator> postProcessingSteps = new ArrayList<RequestResponseProcessingMediator>();
		List<Mediator> otherGenricMediators = new ArrayList<Mediator>();

		// Walks every child element in document order. The step order below depends on where steps
		// sit relative to each other. Fault-criteria children are matched by full QName.
		// Custom-error-variables children are matched by local name only, ignoring case.
		// Only the first custom-error-variables element is used. Later ones are ignored.
		OMElement customErrorVarsElement = null;
		Iterator faultCriteriaAllElementItr = faultCriteriaChilds.getChildElements();
		while (faultCriteriaAllElementItr.hasNext()) {

			OMElement faultCriteriaAllChild = (OMElement) faultCriteriaAllElementItr.next();

			boolean isFaultCriteria = faultCriteriaAllChild.getQName().equals(FAULTCRITERIA_Q);
			boolean isCustomErrorVariable = faultCriteriaAllChild.getLocalName()
					.equalsIgnoreCase(CUSTOMERRORVARIABLES_Q.getLocalPart());
			if (isCustomErrorVariable && customErrorVarsElement == null) {
				customErrorVarsElement = faultCriteriaAllChild;
			}

			// Every child that is neither a fault-criteria element nor a custom-error-variables
			// element is handed to createMediators as a processing step.
			if (!isFaultCriteria && !isCustomErrorVariable) {

				Mediator childMediator = createMediators(faultCriteriaAllChild, props, deployMessage);

				if (childMediator instanceof RequestResponseProcessingMediator) {

					RequestResponseProcessingMediator mediator = (RequestResponseProcessingMediator) childMediator;

					// Processing-step mediators seen before the first other mediator become
					// preprocessing steps, and those seen after it become post-processing steps.
					// For children X1, G, X2, where X1 and X2 are
					// RequestResponseProcessingMediator instances and G is not, X1 goes to
					// preprocessing, G to the others and X2 to post-processing.
					if (otherGenricMediators.isEmpty()) {

						preprocessingSteps.add(mediator);

					} else {

						postProcessingSteps.add(mediator);
					}

				} else {

					otherGenricMediators.add(childMediator);

				}

			}

		}

		// sort the relevant mediator and add into processing steps of fault
		// criteria Group
		if (!preprocessingSteps.isEmpty()) {
			// Collections.sort uses the natural ordering of RequestResponseProcessingMediator and
			// is stable, so steps that compare equal keep their document order.
			Collections.sort(preprocessingSteps);
			criteriaAll.getMediators().addAll(preprocessingSteps);
		}

		// The group's final mediator list is the sorted pre-steps, then the other mediators in
		// document order, then the sorted post-steps.
		if (!otherGenricMediators.isEmpty()) {

			criteriaAll.getMediators().addAll(otherGenricMediators);

		}
		if (!postProcessingSteps.isEmpty()) {
			Collections.sort(postProcessingSteps);
			criteriaAll.getMediators().addAll(postProcessingSteps);
		}

		if (customErrorVarsElement != null) {

			// The custom variables section is written to the summary only when a
			// custom-error-variables child was found; otherwise the group has no processor set.
			deployMessage.append("Custom Error Variables :\n");
			if (customErrorVarsElement != null) {

				// create the custome error variables
				CustomErrorVariablesProcessor errorProcessor = createCustomErrorProcessor(customErrorVarsElement,
						deployMessage);
				criteriaAll.setCustomErrorVariablesProcessor(errorProcessor);
			}
		}

		return criteriaAll;
	}

	/**
	 * Create the CustomErrorVariablesProcessor.For example configuration is
	 * something like following..
	 * <p>
	 * &lt;custom-error-variables&gt;&lt;custom-error-variable
	 * name=&quot;errorCode&quot; payload-type=&quot;textXml&quot;&gt;&lt;xpath
	 * expression=&
	 * quot;/soapenv:Envelope/soapenv:Body/soapenv:Fault/detail/Error/Code&quot;
	 * &gt;
	 * &lt;namespace prefix=&quot;soapenv&quot;
	 * uri=&quot;http://schemas.xmlsoap.org/soap/envelope/&quot;
	 * /&gt;&lt;/xpath&gt;
	 * &lt;/custom-error-variable&gt;&lt;/custom-error-variables&gt;
	 */
	private CustomErrorVariablesProcessor createCustomErrorProcessor(OMElement customErrorVarsElement,
			StringBuffer deployMessage) {

		// Each custom-error-variable child becomes one CustomErrorVariable, numbered from 1 in the
		// summary. An absent name or payload-type attribute is stored and logged as null.
		CustomErrorVariablesProcessor errorProcessor = new CustomErrorVariablesProcessor();

		Iterator customErrorVarElementsItr = customErrorVarsElement.getChildrenWithName(CUSTOMERRORVARIABLE_Q);
		for (int i = 1; customErrorVarElementsItr.hasNext(); i++) {

			OMElement customErrorVarElement = (OMElement) customErrorVarElementsItr.next();
			deployMessage.append("custom variable No:").append(i).append('\n');
			String name = customErrorVarElement.getAttributeValue(NAME_Q);
			deployMessage.append("Name:").append(name).append('\n');
			String payloadType = customErrorVarElement.getAttributeValue(PAYLOAD_TYPE_Q);
			deployMessage.append("payloadType:").append(payloadType).append('\n');
			// The xpath child is looked up in the Synapse namespace and passed to processXPath,
			// which throws a DeploymentException if its expression does not parse.
			OMElement xpathElement = customErrorVarElement.getFirstChildWithName(XPATH_Q);
			// A fresh map per variable keeps the prefixes declared for one variable from reaching
			// another.
			Map<String, String> nsMap = new HashMap<String, String>();
			String xpathExpr = FaultCriteriaMediatorFactory.processXPath(xpathElement, this.getClass(), log, nsMap);
			deployMessage.append("xpathExpr:").append(xpathExpr).append('\n');

			CustomErrorVariable custErrorVariable = new CustomErrorVariable();
			custErrorVariable.setName(name);
			custErrorVariable.setPayloadType(payloadType);
			custErrorVariable.setXpathExpr(xpathExpr);
			custErrorVariable.setxPathNSMap(nsMap);
			errorProcessor.addCustomVariable(custErrorVariable);
		}
		return errorProcessor;
	}

	/**
	 * Create the mediators in fault processing: the invokeESB, makefault and
	 * xslt processing steps. Any other element yields null.
	 */
	private Mediator createMediators(OMElement faultCriteriaAllChild, Properties props, StringBuffer deployMessage) {

		Mediator mediator = null;

		// Matching uses the local name only, so the element's namespace is ignored; a name other
		// than the three cases leaves the result null.
		switch (faultCriteriaAllChild.getLocalName()) {

		case "invokeESB":
			mediator = new InvokeESBMediatorFactory().createSpecificMediator(faultCriteriaAllChild, props);
			// The casts in the summary lines rely on each factory returning its specific mediator
			// type.
			deployMessage.append("Processing Step Type: invokeESB\n").append("Service Name->")
					.append(((InvokeESBMediator) mediator).getServiceName()).append('\n');
			break;
		case "makefault":

			mediator = new PgFaultMediatorFactory().createSpecificMediator(faultCriteriaAllChild, props);
			deployMessage.append("Processing Step Type: Fault\n").append("Fault Reason")
					.append(((PGDynamicFaultMediatorBase) mediator).getFaultReasonValue()).append('\n');

			break;
		case "xslt":
			mediator = new XSLTMediatorFactory().createSpecificMediator(faultCriteriaAllChild, props);
			deployMessage.append("Processing Step Type: xslt\n");

			break;
		}
		return mediator;
	}

	/**
	 * Create the FaultCriteria object from a fault-criteria element, according
	 * to its type attribute (XPath Expression, HTTP Header or Status Code).
	 * Returns null for any other type.
	 */
	private FaultCriteria createFaultCriteria(OMElement faultCriteriaElement, StringBuffer deployMessage,
			int criteriaCounter) {

		FaultCriteria criteria = null;

		// The type attribute selects the kind of criterion by an exact, case-sensitive match
		// against three strings; any other value returns null.
		String criteriaType = faultCriteriaElement.getAttributeValue(TYPE_Q);
		deployMessage.append("Criteria No :").append(criteriaCounter).append(":\n");
		deployMessage.append("Type: ").append(criteriaType).append('\n');

		switch (criteriaType) {

		case "XPath Expression":

			OMElement xpathElement = faultCriteriaElement.getFirstChildWithName(XPATH_Q);
			criteria = new XpathFaultCriteria();
			Map<String, String> nsMap = new HashMap<String, String>();
			// The namespace map filled by processXPath is stored with the expression, so the
			// prefixes used in the expression resolve when the criterion is evaluated.
			String xpathExpr = FaultCriteriaMediatorFactory.processXPath(xpathElement, this.getClass(), log, nsMap);
			deployMessage.append("Xpath Expression: ").append(xpathExpr).append('\n');
			((XpathFaultCriteria) criteria).setXpathExpr(xpathExpr);
			((XpathFaultCriteria) criteria).setxPathNSMap(nsMap);
			// The expected value comes from a value child of the xpath element, not of the
			// fault-criteria element.
			OMElement valueElement = xpathElement.getFirstChildWithName(VALUE_Q);
			String value = valueElement.getText();
			deployMessage.append("Value : ").append(value).append('\n');
			((XpathFaultCriteria) criteria).setValue(value);
			break;

		case "HTTP Header":

			OMElement headerNameElement = faultCriteriaElement.getFirstChildWithName(HEADERNAME_Q);

			// A header criterion is created only when header-name is present; header-value is
			// optional and leaves the value unset when absent.
			if (headerNameElement != null) {
				criteria = new HeaderFaultCriteria();
				String name = headerNameElement.getText();
				((HeaderFaultCriteria) criteria).setName(name);
				deployMessage.append("Header Name : ").append(name).append('\n');
				OMElement headerValueElement = faultCriteriaElement.getFirstChildWithName(HEADERVALUE_Q);

				if (headerValueElement != null) {

					String headerValue = headerValueElement.getText();
					((HeaderFaultCriteria) criteria).setValue(headerValue);
					deployMessage.append("Value : ").append(headerValue).append('\n');
				}
			}

			break;
		case "Status Code":

			OMElement responseCodeElement = faultCriteriaElement.getFirstChildWithName(RESPONSE_CODE_Q);

			// The status code is kept as text exactly as written, without being parsed into a
			// number.
			if (responseCodeElement != null) {
				criteria = new ResponseCodeFaultCriteria();
				String responseCode = responseCodeElement.getText();
				((ResponseCodeFaultCriteria) criteria).setResponseCode(responseCode);
				deployMessage.append("ResponseCode : ").append(responseCode).append('\n');
			}

			break;
		}
		return criteria;

	}

	/**
	 * Process the xpath expression and namespace prefixes and
	 * uris,and validates the xpath expression.
	 */
	public static String processXPath(OMElement el, Class callerClass, WmJournalLogger log, Map<String, String> nsMap) {

		// Each namespace child maps its prefix to its uri in the caller's map; a repeated prefix
		// keeps the last uri, because HashMap.put replaces the earlier entry.
		Iterator nsIter = el.getChildrenWithName(NS_Q);
		while (nsIter.hasNext()) {

			OMElement nsEl = (OMElement) nsIter.next();
			String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
			String uri = nsEl.getAttributeValue(URI_ATTR_Q);
			log.debug("0070.0028", new Object[] { prefix, uri });
			nsMap.put(prefix, uri);
		}

		// The expression is checked before it is returned, so any string this method returns has
		// already parsed as a SynapseXPath.
		String xpathExpr = el.getAttributeValue(EXPRESSION_Q);
		FaultCriteriaMediatorFactory.verifyXPath(xpathExpr, callerClass, log);
		return xpathExpr;
	}

	/**
	 * If the xpath string is found to be invalid, it will throw a
	 * {@link DeploymentException}. This creates the {@link SynapseXPath}
	 * object.
	 */
	private static void verifyXPath(String xpe, Class callerClass, WmJournalLogger log) {
		try {
			// The SynapseXPath object is built only to force a parse and is then discarded.
			new SynapseXPath(xpe);
		} catch (JaxenException e) {
			// The failure is logged, then rethrown as a DeploymentException naming the caller
			// class; nothing in createMediator catches it, so deployment of the whole element
			// stops.
			log.error("0070.0029", new Object[] { xpe, e.toString() }, e);
			throw new DeploymentException(callerClass, "0070.0029", new Object[] { xpe, e.toString(), e });
		}

	}

	@Override
	public QName getTagQName() {
		return FAULTCRITERIAANY_Q;
	}

}
