/*
 * Turns a Swagger 2.0 document embedded in a service descriptor's XML into operation names and
 * schema locations on a REST service. The document is found by climbing to the root element and
 * reading resources/swaggerDocument in the Synapse namespace. process parses its text, walks every
 * path and builds one operation name for each HTTP method present. The parsed model is kept in a
 * static field read by getSwaggerModel, so it always reflects the most recent process call.
 */
package com.zallador.pg.service.rest;

import com.zallador.pg.service.PGRestService;

import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.parser.Swagger20Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public final class PGRestServiceFactory {
  private static final String X_ZALLADOR_IMPORT_XML_SCHEMA = "x-zallador-import-xml-schema";
  private static final String LOCATION_ELEMENT = "location";
  private static final QName RESOURCES_QNAME = new QName("http://ws.apache.org/ns/synapse", "resources");
  private static final QName SWAGGER_DOCUMENT_QNAME = new QName("http://ws.apache.org/ns/synapse", "swaggerDocument");

  /**
   * Each process call overwrites this, and all callers share it.
   */
  private static Swagger swaggerModel = null;

	public static void process(PGRestService service, OMElement vsd) throws IOException {
		ArrayList<String> operations = new ArrayList<>();

		// obtainSwaggerDocument climbs to the root itself, so vsd may be any element of the
		// descriptor tree. A tree without the document yields null here, and isRestService tests
		// for exactly that case.
		OMElement swaggerDocument = obtainSwaggerDocument(vsd);
		Swagger20Parser swaggerParser = new Swagger20Parser();

		swaggerModel = swaggerParser.parse(swaggerDocument.getText());

		for (Map.Entry<String, Path> entry : swaggerModel.getPaths().entrySet()) {
			String opName = obtainOpName(entry.getKey());
			Path path = entry.getValue();

      // The extension value is expected to be a map whose location entry names an XML schema. A
      // missing location adds nothing.
      if (path.getVendorExtensions().containsKey(X_ZALLADOR_IMPORT_XML_SCHEMA)) {
        Map<String, String> importMap = (Map) path.getVendorExtensions().get(X_ZALLADOR_IMPORT_XML_SCHEMA);

        String location = importMap.get(LOCATION_ELEMENT);

        if (location != null) {
          service.addSchemaEntry(location);
        }
      }

      // Methods are checked in the order GET, PUT, POST, HEAD, DELETE, PATCH. For "/orders/{id}"
      // with GET and DELETE, the names are GET_orders__id_ and DELETE_orders__id_.
      if (path.getGet() != null) {
        operations.add("GET_" + opName);
      }

      if (path.getPut() != null) {
        operations.add("PUT_" + opName);
      }

      if (path.getPost() != null) {
        operations.add("POST_" + opName);
      }

      if (path.getHead() != null) {
        operations.add("HEAD_" + opName);
      }

      if (path.getDelete() != null) {
        operations.add("DELETE_" + opName);
      }

      if (path.getPatch() != null) {
        operations.add("PATCH_" + opName);
      }
    }

		// The complete list is handed over once, after every path has been walked.
		service.setOperations(operations);
	}

	private static String obtainOpName(String opName) {
		// Only one leading slash is stripped; the remaining slashes and braces become underscores.
		// For example, "/orders/{id}" becomes "orders__id_".
		if (opName.startsWith("/")) {
			opName = opName.substring(1);
		}

		opName = opName
				.replace('/', '_')
				.replace('{', '_')
				.replace('}', '_');
		
		return opName;
	}

	public static boolean isRestService(OMElement vsd) {
	  // Returns true only when resources/swaggerDocument exists under the root of vsd's tree.
	  vsd = getRootElement(vsd);
		return obtainSwaggerDocument(vsd) != null;
	}

	private static OMElement getRootElement(OMElement vsd) {
		// The loop climbs while the parent is an element and stops at the document node or at a
		// detached top element.
		while (vsd.getParent() instanceof OMElement) {
			vsd = (OMElement) vsd.getParent();
		}

		return vsd;
	}

	public static Swagger getSwaggerModel() {
		return swaggerModel;
	}

  private static OMElement obtainSwaggerDocument(OMElement vsd) {
    while (vsd.getParent() instanceof OMElement) {
      vsd = (OMElement) vsd.getParent();
    }

    OMElement swaggerDocument = null;
    // Only the first child with each name is considered.
    OMElement resources = vsd.getFirstChildWithName(RESOURCES_QNAME);
    if (resources != null) {
      swaggerDocument =  resources.getFirstChildWithName(SWAGGER_DOCUMENT_QNAME);
    }

    return swaggerDocument;
  }
}
