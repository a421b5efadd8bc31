/*
 * Reads a validateAPISpec XML element in the Synapse namespace and turns it into a configured
 * BaseValidateAPISpecMediator. createMediator checks the element's name against getTagQName,
 * obtains a fresh mediator from getReqRespValidationMediator and hands both to initMediator.
 * initMediator reads boolean child flags and, for schema and header validation, the nested
 * features and headers lists through the two map builders. Any other element yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.common.Variables;
import com.zallador.pg.mediators.BaseValidateAPISpecMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class BaseValidateAPISpecMediatorFactory implements MediatorFactory {
   /**
    * Plain names of the configuration children; the parsing below matches elements through the
    * QName constants, which use the same local names in the Synapse namespace.
    */
   public static final String VALIDATE_APISPEC = "validateAPISpec";
   public static final String VALIDATE_SCHEMA = "validateSchema";
   public static final String VALIDATE_QUERY_PARAMS = "validateQueryParams";
   public static final String VALIDATE_COOKIE_PARAMS = "validateCookieParams";
   public static final String VALIDATE_PATH_PARAMS = "validatePathParams";
   public static final String VALIDATE_CONTENT_TYPES = "validateContentTypes";
   public static final String VALIDATE_HEADERS = "validateHTTPHeaders";
   public static final String LOGICAL_CONNECTOR = "logicalConnector";
   public static final QName TAG_NAME = new QName("http://ws.apache.org/ns/synapse", "validateAPISpec");
   /**
    * The name and value attribute QNames have no namespace, so feature and header attributes are
    * matched only when unqualified.
    */
   public static final QName ATTR_NAME = new QName("name");
   public static final QName ATTR_VALUE = new QName("value");
   public static final QName FEATURES_Q = new QName("http://ws.apache.org/ns/synapse", "features");
   public static final QName HEADERS_Q = new QName("http://ws.apache.org/ns/synapse", "headers");
   public static final QName FEATURE_Q = new QName("http://ws.apache.org/ns/synapse", "feature");
   public static final QName HEADER_Q = new QName("http://ws.apache.org/ns/synapse", "header");
   public static final QName VALIDATE_SCHEMA_Q = new QName("http://ws.apache.org/ns/synapse", "validateSchema");
   public static final QName VALIDATE_QUERY_PARAMS_Q = new QName("http://ws.apache.org/ns/synapse", "validateQueryParams");
   public static final QName VALIDATE_COOKIE_PARAMS_Q = new QName("http://ws.apache.org/ns/synapse", "validateCookieParams");
   public static final QName VALIDATE_PATH_PARAMS_Q = new QName("http://ws.apache.org/ns/synapse", "validatePathParams");
   public static final QName VALIDATE_CONTENT_TYPES_Q = new QName("http://ws.apache.org/ns/synapse", "validateContentTypes");
   public static final QName VALIDATE_HEADERS_Q = new QName("http://ws.apache.org/ns/synapse", "validateHTTPHeaders");
   public static final QName LOGICAL_CONNECTOR_Q = new QName("http://ws.apache.org/ns/synapse", "logicalConnector");

   public BaseValidateAPISpecMediatorFactory() {
   }

   @Override
   public Mediator createMediator(OMElement elem, Properties props) {
      // A null element or one with a different qualified name returns null instead of throwing.
      if (elem != null && elem.getQName().equals(this.getTagQName())) {
         BaseValidateAPISpecMediator reqRespValidationMediator = this.getReqRespValidationMediator();
         this.initMediator(elem, reqRespValidationMediator);
         return reqRespValidationMediator;
      } else {
         return null;
      }
   }

   /**
    * Package-private hook that returns a new mediator on each call, so every parsed element
    * configures its own instance.
    */
   BaseValidateAPISpecMediator getReqRespValidationMediator() {
      return new BaseValidateAPISpecMediator();
   }

   /**
    * The validateSchema and validateHTTPHeaders children must be present, because their text is
    * read directly from the lookup result. Boolean.parseBoolean enables a check only for "true" in
    * any letter case; "yes" or "1" count as false.
    */
   protected void initMediator(OMElement elem, BaseValidateAPISpecMediator reqRespValidationMediator) {
      OMElement schema = elem.getFirstChildWithName(VALIDATE_SCHEMA_Q);
      if (Boolean.parseBoolean(schema.getText())) {
         reqRespValidationMediator.addConfiguration(BaseValidateAPISpecMediator.APISpecValidationType.SCHEMA, Boolean.TRUE);
         // Schema features are read only when schema validation is enabled; otherwise they are
         // ignored.
         reqRespValidationMediator.setXmlSchemaFeatures(this.getFeaturesMap(elem));
      }

      OMElement headers = elem.getFirstChildWithName(VALIDATE_HEADERS_Q);
      if (Boolean.parseBoolean(headers.getText())) {
         reqRespValidationMediator.addConfiguration(BaseValidateAPISpecMediator.APISpecValidationType.HEADERS, Boolean.TRUE);
         // The check object records whether any header value contains "${"; the mediator's resolve
         // flag is set only in that case.
         Variables.VariableCheck variableCheck = new Variables.VariableCheck();
         reqRespValidationMediator.setHeaderValues(this.getHeadersMap(elem, variableCheck));
         if (variableCheck.isResolveVariable()) {
            reqRespValidationMediator.setResolveVariable(true);
         }

         // When header validation is on, a logicalConnector child must exist, and its text is
         // passed on unchanged.
         OMElement logicalConnector = elem.getFirstChildWithName(LOGICAL_CONNECTOR_Q);
         reqRespValidationMediator.setLogicalConnector(logicalConnector.getText());
      }

      // These four flags are optional. A missing element adds no configuration entry at all, while
      // an element with text such as "false" stores an explicit FALSE.
      OMElement param = elem.getFirstChildWithName(VALIDATE_QUERY_PARAMS_Q);
      if (param != null) {
         reqRespValidationMediator.addConfiguration(BaseValidateAPISpecMediator.APISpecValidationType.QUERY_PARAMS, Boolean.valueOf(param.getText()));
      }

      param = elem.getFirstChildWithName(VALIDATE_COOKIE_PARAMS_Q);
      if (param != null) {
         reqRespValidationMediator.addConfiguration(BaseValidateAPISpecMediator.APISpecValidationType.COOKIES, Boolean.valueOf(param.getText()));
      }

      param = elem.getFirstChildWithName(VALIDATE_PATH_PARAMS_Q);
      if (param != null) {
         reqRespValidationMediator.addConfiguration(BaseValidateAPISpecMediator.APISpecValidationType.PATH_PARAMS, Boolean.valueOf(param.getText()));
      }

      param = elem.getFirstChildWithName(VALIDATE_CONTENT_TYPES_Q);
      if (param != null) {
         reqRespValidationMediator.addConfiguration(BaseValidateAPISpecMediator.APISpecValidationType.CONTENT_TYPES, Boolean.valueOf(param.getText()));
      }

   }

   /**
    * Maps each feature name to its value lowercased with the default locale, so value="TRUE" is
    * stored as "true". Features missing either attribute are skipped, and a repeated name keeps
    * its last value. With no features element, the result is an empty map.
    */
   private Map<String, String> getFeaturesMap(OMElement element) {
      Map<String, String> map = new HashMap();
      OMElement features = element.getFirstChildWithName(FEATURES_Q);
      if (features == null) {
         return map;
      } else {
         Iterator iter = features.getChildrenWithName(FEATURE_Q);

         // The outer loop runs once; the method returns as soon as the inner iteration is
         // exhausted.
         while(true) {
            while(iter.hasNext()) {
               OMElement featureElem = (OMElement)iter.next();
               OMAttribute attName = featureElem.getAttribute(ATTR_NAME);
               OMAttribute attValue = featureElem.getAttribute(ATTR_VALUE);
               if (attName != null && attValue != null) {
                  String name = attName.getAttributeValue();
                  String value = attValue.getAttributeValue();
                  if (name != null && value != null) {
                     map.put(name, value.toLowerCase(Locale.getDefault()));
                  }
               }
            }

            return map;
         }
      }
   }

   /**
    * Groups header values by name in document order, so two header elements named X with values
    * "a" and "${v}" give {X=[a, ${v}]} and set the variable flag. Elements without both attributes
    * are skipped; with no headers element, the result is an empty map.
    */
   protected HashMap<String, List<String>> getHeadersMap(OMElement element, Variables.VariableCheck variableCheck) {
      HashMap<String, List<String>> map = new HashMap();
      OMElement headers = element.getFirstChildWithName(HEADERS_Q);
      if (headers == null) {
         return map;
      } else {
         Iterator iter = headers.getChildrenWithName(HEADER_Q);

         while(true) {
            while(true) {
               while(iter.hasNext()) {
                  OMElement headerElem = (OMElement)iter.next();
                  OMAttribute attName = headerElem.getAttribute(ATTR_NAME);
                  OMAttribute attValue = headerElem.getAttribute(ATTR_VALUE);
                  if (attName != null && attValue != null) {
                     String name = attName.getAttributeValue();
                     String value = attValue.getAttributeValue();
                     if (name != null) {
                        List<String> values = map.get(name);
                        if (values == null) {
                           values = new ArrayList();
                           map.put(name, values);
                        }

                        // A null attribute value is stored as an empty string, so the header name
                        // still appears with an entry.
                        if (value == null) {
                           value = "";
                        }

                        if (value.contains("${")) {
                           variableCheck.setResolveVariable(true);
                        }

                        values.add(value);
                     }
                  }
               }

               return map;
            }
         }
      }
   }

   @Override
   public QName getTagQName() {
      return TAG_NAME;
   }
}
