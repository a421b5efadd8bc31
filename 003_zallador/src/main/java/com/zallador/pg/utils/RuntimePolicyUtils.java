/*
 * Provides two static helpers: one finds a policy action among a set of enforcements by its
 * template key, and the other validates an XML file against an XSD and then deletes the file. Both
 * fetch their collaborators as named beans from BeanConfigUtil on every call. The shared static
 * SCHEMA_RESOURCE_RESOLVER is set on each SchemaFactory during validation. On first use it loads
 * the content of four offline schema and DTD files into a map. It then answers references keyed by
 * namespace URI or, failing that, by public id.
 */
package com.zallador.pg.utils;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.content.validation.handlers.DefaultSchemaValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class RuntimePolicyUtils {
    private static PGLoggingResources LOG_RES = new PGLoggingResources(
            RuntimePolicyUtils.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /** The schema resolver for xslt validation. */
    static SchemaResourceResolver SCHEMA_RESOURCE_RESOLVER =
            new SchemaResourceResolver();

    // key and location of the offline schema for the xml: namespace
    private static final String XML_SCHEMA_1_OFFLINE_XSD_URI =
            "http://www.w3.org/XML/1998/namespace";
    /**
     * Resolved through getResourceByPath in init, read as UTF-8 and stored under the xml:
     * namespace URI key above it.
     */
    public static final String XML_SCHEMA_1_OFFLINE_XSD =
            "resources/offlineSoapEncodingSchema/xmlschema_1.xsd";

    // keys and locations of the offline XMLSchema XSD and DTDs
    private static final String XML_SCHEMA_OFFLINE_XSD_URI =
            "http://www.w3.org/2001/XMLSchema";
    public static final String XML_SCHEMA_OFFLINE_XSD =
            "resources/offlineSoapEncodingSchema/xmlschema.xsd";
    /**
     * Public-id key, matched only when a reference carries no namespace URI.
     */
    private static final String XML_SCHEMA_OFFLINE_DTD_KEY =
            "-//W3C//DTD XMLSCHEMA 200102//EN";
    public static final String XML_SCHEMA_OFFLINE_DTD =
            "resources/offlineSoapEncodingSchema/xmlschema.dtd";
    /**
     * Also a public-id key; like the DTD key above it, it is looked up only when namespaceURI is
     * null.
     */
    private static final String DATA_TYPES_OFFLINE_DTD_KEY = "datatypes";
    public static final String DATA_TYPES_OFFLINE_DTD =
            "resources/offlineSoapEncodingSchema/datatypes.dtd";

    /**
     * Gets the policy action from stage.
     *
     * @param enforcements the enforcements
     * @param policyActionTemplateKey the policy action template key
     * @return the policy action from stage
     */
    public static PolicyAction getPolicyActionFromStage(
            PolicyEnforcements enforcements, String policyActionTemplateKey) {
        // A non-matching action assigned here is never returned; only an exact template-key match
        // leaves the loop early.
        PolicyAction action = null;
        if (enforcements != null) {
            // The manager bean is looked up only when enforcements is non-null, so a null argument
            // returns null without touching the bean container.
            IRuntimePolicyManager policyManger = (IRuntimePolicyManager) BeanConfigUtil.getInstance()
                    .getBean("runtimePolicyManager");
            // The first enforcement in iteration order whose action matches wins. Each definition
            // must be a PolicyAction, or the cast below throws ClassCastException.
            for (Enforcement enforcement : enforcements.getEnforcements()) {
                IPolicy runtimePolicyAction = policyManger.getRuntimePolicyAction(
                        enforcement.getEnforcementObjectId());
                if (runtimePolicyAction != null) {
                    action = (PolicyAction)runtimePolicyAction.getDefiniton();
                    // policyActionTemplateKey must be non-null, since it is the receiver of
                    // equals. A null template key on an action simply fails to match.
                    if (policyActionTemplateKey
                            .equals(action.getTemplateKey())) {
                        return action;
                    }
                }
            }
        }


        // Reached when enforcements is null or empty, when no policy is found, or when no template
        // key matches.
        return null;
    }
    
    /**
     * Validate the file against XML schema provided. The validated file is deleted afterwards.
     *
     * @param xsdPath, the XSD to be used in validation. Defaults to the XSLT 2.0 schema when null.
     * @param xmlPath, to be validated.
     * @throws BadRequestException the bad request exception
     */
	public static void validateXMLSchema(String xsdPath, String xmlPath) throws BadRequestException {
		// If the default lookup throws, the error is only logged and xsdPath stays null. new
		// File(null) at the schema step then throws NullPointerException, which surfaces as
		// BadRequestException.
		if (xsdPath == null) {
			// Default schema for XSLT validation
			String xsdFile = "resources/offlineSoapEncodingSchema/schema-for-xslt20.xsd";
			try {
				xsdPath = BeanConfigUtil.getInstance().getResourceByPath(xsdFile);
			} catch (Exception e) {
				LOG_RES.logger().errorStackTrace("No XSD File found " + xsdFile, e);
			}
		}

		// Created before the try so that the finally block can delete the file whether validation
		// succeeds or fails.
		File xslFile = new File(xmlPath);
		try {
			SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// Lets schema compilation take the xml: and XMLSchema imports from the offline map
			// instead of their namespace locations.
			factory.setResourceResolver(SCHEMA_RESOURCE_RESOLVER);
			Schema schema = factory.newSchema(new File(xsdPath));
			Validator validator = schema.newValidator();
			
			//Schema based approach of validation
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so the DOM's elements match the schema's target
			// namespaces during validation.
			documentBuilderFactory.setNamespaceAware(true);
			
			//DisableDoctypeDeclarations is enabled by default, but can be disabled by the Admin via extended config
			boolean isDTDdisabled = true;
            IConfigurationManager configuration =
                    (IConfigurationManager)BeanConfigUtil.getInstance().getBean(
                            "configManager");
            Configuration extendedConfigurations = configuration.getConfiguration("extended");
            if (extendedConfigurations != null) {
                Map<String, Object> properties = extendedConfigurations.getProperties();
                // A non-String value here throws ClassCastException, which becomes a
                // BadRequestException like any other failure in this block.
                String enableDTDProperty = (String)properties.get(
                            "pg_xslt_disableDoctypeDeclarations");
                if (enableDTDProperty != null) {
                	// parseBoolean is case-insensitive and yields false for anything but "true".
                	// So "TRUE" keeps DTDs disabled, while "yes" or "1" enables them.
                	isDTDdisabled = Boolean.parseBoolean(enableDTDProperty);
                }
            }
			if(isDTDdisabled) {
				// With this feature set, parsing any document that contains a DOCTYPE fails and is
				// reported as BadRequestException.
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document file = documentBuilder.parse(xslFile);
			// Schema violations throw from validate and take the same catch path as parse and
			// configuration errors.
			validator.validate(new DOMSource(file));

		} catch (Exception e) {
			// Every exception is logged with only its message and rethrown wrapped, so callers see
			// a single exception type.
			LOG_RES.logger().error("0002.9999",
					"Error occurred during validateXMLSchema Reason:"
							+ e.getMessage());
			throw new BadRequestException(e);
		} finally {
			try {

				// deleteQuietly reports failure through its return value, including when the file
				// is already gone, rather than by throwing.
				boolean deleted = FileUtils.deleteQuietly(xslFile);
				if (!deleted) {
					LOG_RES.logger().traceString(() -> "XSD Path - " + xmlPath + " Not deleted.");
				}
			} catch (Exception e) {
				LOG_RES.logger().debugString(
						"Exception occurred while deleting the temp XSLT file.Can be ignored");
			}
		}
	}

    /** Resolves schema resources from offline copies. */
    static class SchemaResourceResolver implements LSResourceResolver {

        /** The source map containing schema definitions for offline resolution. */
        private volatile Map<String, String> sourceMap;

        public Map<String, String> getSourceMap() {
            return sourceMap;
        }

        /**
         * Installing a non-null map makes resolveResource skip init, so the offline files are
         * never loaded.
         */
        public void setSourceMap(Map<String, String> sourceMap) {
            this.sourceMap = sourceMap;
        }

        /** Initialize source map by loading all the schema definitions. */
        private synchronized void init() {
            // Second check under the lock: resolveResource tests for null without synchronization,
            // so two threads can both reach this method.
            if (sourceMap != null) {
                return;
            }
            // The map is filled locally and published once to the volatile field, so readers never
            // see a partly filled map.
            Map<String, String> map = new HashMap<String, String>();
            try {
                BeanConfigUtil instance = BeanConfigUtil.getInstance();
                map
                        .put(XML_SCHEMA_1_OFFLINE_XSD_URI,
                                getFileContent(instance
                                        .getResourceByPath(XML_SCHEMA_1_OFFLINE_XSD)));
                map
                        .put(XML_SCHEMA_OFFLINE_XSD_URI, getFileContent(instance
                                .getResourceByPath(XML_SCHEMA_OFFLINE_XSD)));
                map
                        .put(XML_SCHEMA_OFFLINE_DTD_KEY, getFileContent(instance
                                .getResourceByPath(XML_SCHEMA_OFFLINE_DTD)));
                map
                        .put(DATA_TYPES_OFFLINE_DTD_KEY, getFileContent(instance
                                .getResourceByPath(DATA_TYPES_OFFLINE_DTD)));
            } catch (Exception e) {
                // The map is still published after a failure. It keeps the entries loaded before
                // the failing file, init is not retried, and the missing keys resolve to null
                // content.
                LOG_RES.logger().warn("0001.9999",
                        new Object[] { "Error while loading offline XSDs and DTDs." },
                        e);
                e.printStackTrace();
            }
            sourceMap = map;

        }


        /**
         * Gets the file content.
         *
         * @param xmlSchema1OfflineXsd the xml schema 1 offline xsd
         * @return the file content
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private String getFileContent(String xmlSchema1OfflineXsd)
                throws IOException {
            // The argument is a filesystem path from getResourceByPath, read whole as UTF-8.
            return IOUtils.toString(new File(xmlSchema1OfflineXsd).toURI(),
                    "UTF-8");
        }

        @Override
        public LSInput resolveResource(String type, String namespaceURI,
                String publicId, String systemId, String baseURI) {

            // Content is loaded lazily on the first resolution rather than when the static
            // resolver is constructed.
            if (sourceMap == null) {
                init();
            }
            LOG_RES.logger().debugString(
                    () -> "Trying to load resource [type -" + type
                            + ", namespaceURI - " + namespaceURI + ", publicId - "
                            + publicId + ", systemId - " + systemId + ", baseURI - "
                            + baseURI + "] ");

            String key = namespaceURI;
            if (key == null) {
                key = publicId;
            }

            // A fresh input is built for every call. An unknown key passes null content along with
            // the original ids.
            return new DefaultSchemaValidator.SchemaLSInput(publicId, systemId,
                    baseURI, sourceMap.get(key));

        }

    }
}
