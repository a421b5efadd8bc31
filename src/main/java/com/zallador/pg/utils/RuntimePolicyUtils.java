/*
 * Static helpers for runtime policy handling: finding a policy action by template key among a
 * stage's enforcements, validating an XML file against an XSD, substituting ${...} variables in
 * error templates, and choosing a transformer by config type. XML validation resolves well-known
 * W3C schema and DTD references through one shared resolver, which loads offline copies on first
 * use and serves them from memory. Validation tries to delete the input XML file afterwards,
 * whether it passed or failed. Variable substitution reads each value through a Variables object
 * built from the message context and a namespace map held as a context property.
 */
package com.zallador.pg.utils;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.content.SchemaLSInput;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.IBaseMessageContextReaderWriter;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;
import com.zallador.pg.mediators.variables.transformers.HeadersTransformer;
import com.zallador.pg.mediators.variables.transformers.ITransformer;
import com.zallador.pg.mediators.variables.transformers.PathParamTransformer;
import com.zallador.pg.mediators.variables.transformers.PayloadTransformer;
import com.zallador.pg.mediators.variables.transformers.QueryTransformer;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.synapse.MessageContext;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class RuntimePolicyUtils {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(RuntimePolicyUtils.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * Shared by every validateXMLSchema call, so the offline schema files are read from disk once
	 * and reused by later validations.
	 */
	static SchemaResourceResolver SCHEMA_RESOURCE_RESOLVER = new SchemaResourceResolver();

	/**
	 * Keys under which offline copies are served: namespace URIs for the two XSDs and public
	 * identifiers for the DTDs, matching how resolveResource picks its lookup key.
	 */
	private static final String XML_SCHEMA_1_OFFLINE_XSD_URI = "http://www.w3.org/XML/1998/namespace";
	public final static String XML_SCHEMA_1_OFFLINE_XSD = "resources/offlineSoapEncodingSchema/xmlschema_1.xsd";

	private static final String XML_SCHEMA_OFFLINE_XSD_URI = "http://www.w3.org/2001/XMLSchema";
	public final static String XML_SCHEMA_OFFLINE_XSD = "resources/offlineSoapEncodingSchema/xmlschema.xsd";

	private static final String XML_SCHEMA_OFFLINE_DTD_KEY = "-//W3C//DTD XMLSCHEMA 200102//EN";
	public final static String XML_SCHEMA_OFFLINE_DTD = "resources/offlineSoapEncodingSchema/xmlschema.dtd";

	private static final String DATA_TYPES_OFFLINE_DTD_KEY = "datatypes";
	public final static String DATA_TYPES_OFFLINE_DTD = "resources/offlineSoapEncodingSchema/datatypes.dtd";
		
	/**
	 * Walks the enforcements in order and returns the first registered runtime policy whose
	 * definition has the given template key. Enforcements with no registered policy are skipped; a
	 * null enforcements object or no match gives null.
	 */
	public static PolicyAction getPolicyActionFromStage(PolicyEnforcements enforcements,String policyActionTemplateKey) {
		if (enforcements != null) {
			IRuntimePolicyManager policyManger = (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider()
					.getBean("runtimePolicyManager");
			for (Enforcement enforcement : enforcements.getEnforcements()) {
				IPolicy runtimePolicyAction = policyManger.getRuntimePolicyAction(enforcement.getEnforcementObjectId());
				if (runtimePolicyAction != null) {
					PolicyAction action = (PolicyAction) runtimePolicyAction.getDefiniton();
					if (policyActionTemplateKey.equals(action.getTemplateKey())) {
						return action;
					} 
				}
			}

		} 
		return null;
	}

	/**
	 * Parses the file at xmlPath into a DOM and validates it against the schema at xsdPath, using
	 * the bundled XSLT 2.0 schema when xsdPath is null. Any failure in loading, parsing or
	 * validating is logged and rethrown as BadRequestException with the same message. The xmlPath
	 * file is deleted in the finally block, so callers must pass a file they no longer need.
	 */
	public static void validateXMLSchema(String xsdPath,String xmlPath) throws BadRequestException {
        // If the bundled schema lookup fails, xsdPath stays null and new File(null) throws inside
        // the try, which surfaces as BadRequestException.
        if(xsdPath == null) {
        	String xsdFile = "resources/offlineSoapEncodingSchema/schema-for-xslt20.xsd";
            try {
                xsdPath = ConfigProvider.getInstance().getBeanProvider().getResourceByPath(xsdFile);
            } catch (Exception e) {
                LOG_RES.logger().errorStackTrace("No XSD File found " + xsdFile, e);
            }
        }
        File xslFile = new File(xmlPath);
        try {
        	SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        	// Schema imports and includes are routed through the shared resolver, which supplies
        	// offline content when the namespace or public id matches one of its keys.
        	factory.setResourceResolver(SCHEMA_RESOURCE_RESOLVER);
            Schema schema = factory.newSchema(new File(xsdPath));
            Validator validator = schema.newValidator();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed so the validator sees elements in their declared
            // namespaces.
            documentBuilderFactory.setNamespaceAware(true);
			// DOCTYPE is disallowed by default; a non-empty pg_xslt_disableDoctypeDeclarations
			// setting overrides this, and any value other than "true" (case-insensitive) turns the
			// restriction off.
			boolean isDTDdisabled = true;

			String enableDTDProperty = ExtendedSettingsUtils.getExtendedConfigurationStringValue( "pg_xslt_disableDoctypeDeclarations" );
			if( !enableDTDProperty.isEmpty()) {
				isDTDdisabled = Boolean.parseBoolean( enableDTDProperty );
			} 

			if( isDTDdisabled ) {
				// With these features set, any DOCTYPE makes parse fail, and external general
				// entities are not expanded.
				documentBuilderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
				documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			}
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document file = documentBuilder.parse(xslFile);
            validator.validate(new DOMSource(file));
        }
        catch (Exception e) {
            LOG_RES.logger().error("0002.9999","Error occurred during validateXMLSchema Reason:" + e.getMessage());
            throw new BadRequestException(e.getMessage(),e);
        }
        finally {
            // The input file is removed whether validation succeeded or threw; a failed delete is
            // only traced and never changes the outcome.
            try {
                boolean deleted = FileUtils.deleteQuietly(xslFile);
                if (! deleted) {
                    LOG_RES.logger().traceString(() -> "XSD Path - " + xmlPath + " Not deleted.");
                }
            }
            catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Exception occurred while deleting the temp XSLT file.Can be ignored");
            }
        }
    }

	/**
	 * Resolves well-known schema and DTD references from local offline copies.
	 */
	static class SchemaResourceResolver implements LSResourceResolver {

		/**
		 * Volatile so a map published by init is visible to threads that read it outside the lock
		 * in resolveResource; null means not yet loaded.
		 */
		private volatile Map<String, String> sourceMap;

		public Map<String, String> getSourceMap() {
			return sourceMap;
		}

		public void setSourceMap(Map<String, String> sourceMap) {
			this.sourceMap = sourceMap;
		}

		/**
		 * Callers check sourceMap before calling, and the recheck under the lock means concurrent
		 * first calls load the files only once. The map is filled locally and published only at
		 * the end, so readers never see a half-built map.
		 */
		private synchronized void init() {
			if (sourceMap != null) {
				return;
			}
			Map<String, String> map = new HashMap<>();
			try {
				IBeanProvider instance = ConfigProvider.getInstance().getBeanProvider();
				map.put(XML_SCHEMA_1_OFFLINE_XSD_URI,
						getFileContent(instance.getResourceByPath(XML_SCHEMA_1_OFFLINE_XSD)));
				map.put(XML_SCHEMA_OFFLINE_XSD_URI,
						getFileContent(instance.getResourceByPath(XML_SCHEMA_OFFLINE_XSD)));
				map.put(XML_SCHEMA_OFFLINE_DTD_KEY,
						getFileContent(instance.getResourceByPath(XML_SCHEMA_OFFLINE_DTD)));
				map.put(DATA_TYPES_OFFLINE_DTD_KEY,
						getFileContent(instance.getResourceByPath(DATA_TYPES_OFFLINE_DTD)));
			} catch (Exception e) {
				// Entries loaded before the failure stay in the map. Because the map is still
				// published as non-null, loading is not retried.
				LOG_RES.logger().warn("0001.9999", new Object[] {"Error while loading offline XSDs and DTDs." }, e);
				e.printStackTrace();
			}
			sourceMap = map;

		}

		/**
		 * The argument is a filesystem path returned by getResourceByPath; the whole file is read
		 * as UTF-8 text.
		 */
		private String getFileContent(String xmlSchema1OfflineXsd) throws IOException {
			return IOUtils.toString(new File(xmlSchema1OfflineXsd).toURI(), "UTF-8");
		}

		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
				String baseURI) {
			if (sourceMap == null) {
				init();
			}
			LOG_RES.logger().debugString(() -> "Trying to load resource [type -" + type + ", namespaceURI - " + namespaceURI
					+ ", publicId - " + publicId + ", systemId - " + systemId + ", baseURI - " + baseURI + "] ");
			String key = namespaceURI;
			if (key == null)
				key = publicId;
			return new SchemaLSInput(publicId, systemId, baseURI, sourceMap.get(key));
		}

	}
	
	/**
	 * Reluctant match, so "${a}x${b}" yields two matches, "${a}" and "${b}"; group 0 includes the
	 * ${ } delimiters.
	 */
	private static final String VARIABLE_REGEX  = "\\$\\{(.*?)\\}";
	private static final Pattern pattern = Pattern.compile(VARIABLE_REGEX);

	/**
	 * Returns the template unchanged when it is null or blank, or when ctx or ctxReaderWriter is
	 * null. Otherwise each ${...} placeholder is replaced by its value from Variables, and
	 * unresolved placeholders become empty strings.
	 */
	public static String replaceCustomVariableInErrorTemplate(String errorTemplate, MessageContext ctx, IBaseMessageContextReaderWriter ctxReaderWriter) throws Exception {
		if (errorTemplate == null || errorTemplate.trim().length() == 0) {
			return errorTemplate;
		}
		if (ctx == null) {
			return errorTemplate;
		}
		if (ctxReaderWriter == null) {
			return errorTemplate;
		}

		// May be null when the context has no such property; it is passed on to VariableFactory as
		// is.
		Map<String, String> nsMap = (Map<String, String>) ctx.getProperty("TransformationMetadataNameSpace");

		Matcher matcher = pattern.matcher(errorTemplate);
		LOG_RES.logger().debugString(() -> "Started Replacing custom variable in error template");
		StringBuffer sb = new StringBuffer();
		int end = 0;
		while (matcher.find()) {
			String variableFound = matcher.group(0);
			LOG_RES.logger().debugString(() -> "Variable found in error Template - " + variableFound);
			MessageContextReader messageContextReader = ctxReaderWriter.getMessageContextReader(ctx);
			Variables variables = VariableFactory.getVariable(messageContextReader, nsMap, ctx);

			String variablesValue;
			variablesValue = variableFound;

			// If lookup throws, variablesValue keeps the placeholder text, and the check below
			// then blanks it.
			try {
				variablesValue = variables.getValue(variableFound);
			} catch (Exception ex) {
				LOG_RES.logger().error("0105.9999","Error getting value for key - " + variableFound, ex);
			}
			// A value equal to the placeholder itself, ignoring case, counts as unresolved; for
			// example, "${x}" resolving to "${x}" is replaced by "".
			if (variablesValue == null || variableFound.equalsIgnoreCase(variablesValue)) {
				LOG_RES.logger().warnString("Not able to find the value for key - " + variableFound);
				variablesValue = "";
			}
			String value = variablesValue;
			LOG_RES.logger().debugString(() -> "Variable - " + variableFound + " value - " + value);

			// quoteReplacement makes $ and \ in values literal instead of group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(variablesValue));
			end = matcher.end();
		}
		LOG_RES.logger().debugString(() -> "Finished Replacing custom variable in error template");
		// appendReplacement has copied the text up to and including each match, so only the tail
		// after the last match is left to add. With no matches, end is 0 and the whole template is
		// returned.
		errorTemplate = sb.append(errorTemplate.substring(end)).toString();
		LOG_RES.logger().traceString("Replaced Error Template - " + errorTemplate);
		return errorTemplate;
	}


	/**
	 * Returns a new transformer instance on every call, chosen by the config type; any other type
	 * gives null.
	 */
	public static ITransformer getTransformer(ITransformationConfig config) {
		switch (config.getType()) {
		case path:
			return new PathParamTransformer();
		case query:
			return new QueryTransformer();
		case payload:
			return new PayloadTransformer();
		case headers:
			return new HeadersTransformer();
		default:
			return null;
		}
	}
}
