package com.zallador.pg.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The Class GatewayAPISchemaResolver.
 */
public class GatewayAPISchemaResolver {

    static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(GatewayAPISchemaResolver.class,
                    ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /** The class Logger. */
    static ILogger logger = LOG_RES.logger();

    private static final String REQUIRED = "required";

    private static final String PROPERTIES = "properties";

    private static final String STR_ALL_OFF = "allOf";

    private static final String STR_ANY_OFF = "anyOf";

    private static final String STR_ONE_OFF = "oneOf";

    private static final String DEFINITIONS = "#/definitions/";

	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * The Enum SchemaVersion.The schema version supported by API Gateway Server.
	 */
	private enum SchemaVersion {

		/** The schema version draft03. */
		DRAFT03,
		/** The schema version draft04. */
		DRAFT04
	}

	/**
	 * Builds the Schema model tree with the stitched up references and returns it as an Map.
	 *
	 * @param restAPI the rest API
	 * @param isMockAPI the is mock API
	 * @return the map
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Map<String, JsonNode> mapSchemaReferences(RestAPI restAPI,boolean isMockAPI) throws IOException {
		// Returns null, not an empty map, when there is no API or no definitions.
		if(restAPI==null)
			return null;
		Map<String, Model> definitions = restAPI.getDefinitions();
		if(definitions==null||definitions.isEmpty())
			return null;
		Map<String, JsonNode> schemaMap = buildSchemaMap(definitions);
		// Cycles must be known before any substitution. Otherwise two models that refer to each
		// other would each be inserted into the other, giving a cyclic node graph.
		Map<String, Set<String>> circularReferenceMap = new HashMap<String, Set<String>>();
		// hold the visitedNodes of this tree traversal
		List<String> visitedNodes = new ArrayList<>();
		// before parsing check for circular references in the definitions
		for (Entry<String, JsonNode> entry : schemaMap.entrySet()) {
			// hold the nodes which references directly to this model
			Set<String> circularRefKeySet = new HashSet<>();
			// parse the model and update the checks
			checkForCircularReferences(entry.getKey(), entry.getKey(), circularRefKeySet, visitedNodes, schemaMap);
			// clear the visitedNodes each time they are used
			visitedNodes.clear();
			if (!circularRefKeySet.isEmpty()) {
				// add to the circular reference map, only if there is any circular reference found.
				circularReferenceMap.put(entry.getKey(), circularRefKeySet);
			}
		}
		// parse the key-model pair and replace the objects wherever $ref is found
		for (Entry<String, JsonNode> entry : schemaMap.entrySet()) {
			// Substitution inserts the map's own node instances, not copies. A model inlined in
			// several places is therefore one shared node, and later edits such as the mock array
			// bounds show in every place.
			parseModelProperties(entry.getKey(), entry.getValue(), schemaMap, circularReferenceMap,isMockAPI);
			// allOf is handled after properties and uses the same circular check. Entries that are
			// unresolved, circular, or hold neither $ref nor properties are dropped from the
			// rebuilt array.
			parseAllOfReferences(entry.getKey(), entry.getValue(), schemaMap, circularReferenceMap,isMockAPI);
		}

		// Entries have been edited in place and may share nested nodes with each other.
		return schemaMap;
	}

	/**
	 * Returns the resolved JSON schema node for the referenceKey.
	 *
	 * @param refKey the ref key
	 * @param restAPI the rest API
	 * @return the JSON schema node
	 */
	public static JsonNode getJsonSchemaNode(String refKey, RestAPI restAPI) {
		if(StringUtils.isEmpty(refKey))
			return null;

		Map<String, Model> definitions ;
		try {
			definitions = restAPI.getDefinitions();
		} catch (IOException e) {
			return null;
		}

		// A refKey not among the definitions gives null rather than an unresolved node.
		if(definitions==null || definitions.isEmpty()||!definitions.containsKey(refKey))
			return null;

		Map<String, JsonNode> schemaMap = buildJsonSchemaMap(definitions, SchemaVersion.DRAFT04);
		JsonNode schemaNode = schemaMap.get(refKey);
		if(schemaNode == null)
			return null;
		// The map is rebuilt on every call, and the returned node is the map's own entry, resolved
		// in place.
		return resolveReferences(schemaNode, schemaMap, false);
	}

	/**
	 * Resolve references resolves the references with the passed jsonString.
	 * Returns a json schema format node with resolved ref schema
	 *
	 * @param jsonString the json string
	 * @param restAPI the rest API
	 * @return the json node
	 */
	public static JsonNode resolveReferences(String jsonString, RestAPI restAPI) {
		if(StringUtils.isEmpty(jsonString))
			return null;
		try {
			JsonNode schemaNode = mapper.readTree(jsonString);
			removeRequiredFieldInProps(schemaNode);
			// Failures, including an IOException from getDefinitions, yield null instead of
			// propagating.
			return resolveReferences(schemaNode, restAPI);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolve references resolves the references with the passed jsonString.
	 * Returns a json schema format string with resolved ref schema
	 *
	 * @param jsonString the json string
	 * @return the json string with resolved references
	 */
	public static String resolveReferences(String jsonString, boolean isMockAPI){
		if(StringUtils.isEmpty(jsonString))
			return null;
		try {
			JsonNode schemaNode = mapper.readTree(jsonString);
			removeRequiredFieldInProps(schemaNode);
			Map<String, JsonNode> schemaMap = new HashMap<>();
			// With the empty map, $refs are left unresolved and only required normalisation and
			// mock array bounds apply. Any parse or processing failure yields null.
			return resolveReferences(schemaNode, schemaMap, isMockAPI).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolve references resolves the jsonNode with all its references.
	 * The references are resolved based on the passed restApi.
	 * Returns a json schema format node.
	 *
	 * @param jsonNode the json node that needs to be parsed to resolve the references
	 * @param restAPI the rest API
	 * @return the json node with resolved references
	 */
	private static JsonNode resolveReferences(JsonNode jsonNode, RestAPI restAPI) throws IOException {
		if(jsonNode == null)
			return null;
		// With no API or no definitions the node is returned with its refs unresolved.
		if (restAPI == null)
			return jsonNode;
		Map<String, Model> definitions = restAPI.getDefinitions();
		if(definitions==null || definitions.isEmpty())
			return jsonNode;
		Map<String, JsonNode> schemaMap = buildJsonSchemaMap(definitions, SchemaVersion.DRAFT04);
		return resolveReferences(jsonNode, schemaMap, false);
	}

	/**
	 * Resolve references resolves the jsonNode with all its references.
	 * The references are resolved based on the passed schema map.
	 * Returns a json schema format node.
	 *
	 * @param jsonNode the json node
	 * @param schemaMap the schema map
	 * @return the json node
	 */
	private static JsonNode resolveReferences(JsonNode jsonNode, Map<String, JsonNode> schemaMap, boolean isMockAPI) {
		Map<String, Set<String>> circularReferenceMap = new HashMap<String, Set<String>>();

		resolveEverything(jsonNode, schemaMap, circularReferenceMap, isMockAPI);
		return jsonNode;
	}

	/**
	 * This method checks if the passed node contains properties or allOfs, anyOfs, oneOfs.
	 * If found then it resolves the references.
	 *
	 * @param jsonNode the json node
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 */
	private static void resolveEverything(JsonNode jsonNode, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		resolvePropertiesNode(jsonNode, schemaMap, circularReferenceMap,isMockAPI);
		resolveAllOfAnyOfOneOfNode(jsonNode, schemaMap, circularReferenceMap,isMockAPI);
	}

	/**
	 * Resolves the properties node references to the properties node json value
	 *
	 * @param objectNode the object node
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 */
	private static void resolvePropertiesNode(JsonNode objectNode, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		JsonNode propertiesNode = objectNode.get(PROPERTIES);
		if(propertiesNode == null)
			return;
		Iterator<Entry<String, JsonNode>> properties = propertiesNode.fields();

		while (properties.hasNext()) {
			Entry<String, JsonNode> entry = properties.next();
			String propertyKey = entry.getKey();
			JsonNode propertyValueNode = entry.getValue();
			// Substitute the ref object
			if (propertyValueNode.get("$ref") != null) {
				resolveRefNode(propertiesNode, propertyKey, propertyValueNode, schemaMap, circularReferenceMap, isMockAPI);
			} else if (checkPropertyValue(propertyValueNode, "type", "array")) {
				resolveArrayNode(propertyValueNode, schemaMap, circularReferenceMap, isMockAPI);
			} else if (propertyValueNode.get(STR_ALL_OFF) != null || propertyValueNode.get(STR_ANY_OFF) != null || propertyValueNode.get(STR_ONE_OFF) != null) {
				resolveAllOfAnyOfOneOfNode(propertyValueNode, schemaMap, circularReferenceMap, isMockAPI);
			}
		}
	}

	/**
	 * Resolves ref references to the object node
	 *
	 * @param parentNode the parent json node
	 * @param refObjectKey the json field name of refObject
	 * @param refObject the refObject json
	 * @param schemaMap the schema map to resolve from
	 * @param circularReferenceMap map containing the circular references
	 */
	private static void resolveRefNode(JsonNode parentNode, String refObjectKey, JsonNode refObject, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		JsonNode ref = refObject.get("$ref");
		if(ref == null)
			return;
		String refKey = ref.textValue();
		// Both "#/definitions/Name" and a bare "Name" are looked up. An unknown key leaves the
		// $ref untouched.
		if (refKey.startsWith(DEFINITIONS)) {
			refKey = refKey.substring(DEFINITIONS.length());
		}
		JsonNode object = schemaMap.get(refKey);
		if (object != null && !circularReferenceMap.containsKey(refKey)) {
			object = object.deepCopy();
			// For an array parent the resolved model is appended and refObjectKey is ignored.
			// Otherwise it replaces the field named refObjectKey.
			if (parentNode instanceof ArrayNode) {
				((ArrayNode) parentNode).add(object);
			} else {
				((ObjectNode) parentNode).set(refObjectKey, object);
			}
			// Resolution continues inside the inserted copy. The key is held in the circular
			// reference map meanwhile, so a model met again on this path keeps its $ref.
			circularReferenceMap.put(refKey, new HashSet<String>());
			resolveEverything(object, schemaMap, circularReferenceMap, isMockAPI);
			circularReferenceMap.remove(refKey);
		}
	}

	/**
	 * Resolves the ref references of the array items
	 *
	 * @param arrayObject the array node
	 * @param schemaMap the schema map to resolve from
	 * @param circularReferenceMap map containing the circular references
	 */
	private static void resolveArrayNode(JsonNode arrayObject, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		if (checkPropertyValue(arrayObject, "type", "array")) {
			JsonNode itemsObject = arrayObject.get("items");
			if (itemsObject != null) {
				// update the array object for mock api definitions
				if(isMockAPI) {
					// Mock APIs get default array bounds of 1 to 3 items, and bounds that are
					// already set are kept.
					if(arrayObject.get("minItems") == null)
						((ObjectNode)arrayObject).put("minItems", 1);
					if(arrayObject.get("maxItems") == null)
						((ObjectNode)arrayObject).put("maxItems", 3);
				}
				// update the array model type
				if (itemsObject.get("$ref") != null) {
					resolveRefNode(arrayObject, "items", itemsObject, schemaMap, circularReferenceMap, isMockAPI);
				}
			}
		}
	}

	/**
	 * Resolves the references of allOf, anyOf, oneOf to its corresponding model schema and substitute with its node.
	 *
	 * @param refNode the ref node
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 */
	private static void resolveAllOfAnyOfOneOfNode(JsonNode refNode, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		List<String> ofs = Arrays.asList(STR_ALL_OFF, STR_ANY_OFF, STR_ONE_OFF);
		for (String of : ofs) {
			JsonNode ofNode = refNode.get(of);
			// Missing or empty combiner arrays are left as they are.
			if (ofNode == null || ofNode.isEmpty(null)) {
				continue;
			}
			// The list is rebuilt. Resolved $ref entries and entries with properties are kept, and
			// everything else is dropped.
			ArrayNode arrayNode = mapper.createArrayNode();
			Iterator<JsonNode> iterator = ofNode.iterator();
			while (iterator.hasNext()) {
				JsonNode node = iterator.next();
				if (node.has("$ref")) {
					resolveRefNode(arrayNode, null, node, schemaMap, circularReferenceMap, isMockAPI);
				} else if (node.has(PROPERTIES)) {
					removeRequiredFieldInProps(node);
					arrayNode.add(node);
					resolvePropertiesNode(node, schemaMap, circularReferenceMap, isMockAPI);
				}
			}
			((ObjectNode) refNode).set(of, arrayNode);
		}
	}

	/**
	 * Builds the map containing all the model representations in jSchema standards.
	 *
	 * @param definitions the definitions
	 * @param schemaVersion the schema version to draft format
	 * @return the map
	 */
	private static Map<String, JsonNode> buildJsonSchemaMap(Map<String, Model> definitions, SchemaVersion schemaVersion) {
		Map<String, JsonNode> schemaMap = new HashMap<>();
		for (Entry<String, Model> entry : definitions.entrySet()) {
			Model definition = entry.getValue();
			// Definitions representing in string schemas are also parsed and added to the list.
			if (definition instanceof StringSchemaModel) {
				String schema = ((StringSchemaModel) definition).getSchema();
				// if it is not a JSON schema, it cannot be parsed.
				if(!CommonUtils.isJsonObject(schema))
					continue;
				// it is an json schema string.
				definition = BaseCommonUtils.convertStringToModel(schema, logger, false);
			}
			JsonNode node = mapper.valueToTree(definition);

			// unlike jschema standards swagger model has required in model tree
			// hence updating it as model property for draft-03 standards
            switch (schemaVersion) {
                case DRAFT03:
                    if (definition instanceof ModelImpl)
                        ((ObjectNode) node).remove("required");
                    break;
                case DRAFT04:
                    removeRequiredFieldInProps(node);
                    break;
            }

			schemaMap.put(entry.getKey(), node);
		}
		return schemaMap;
	}

	/**
	 * Builds the schema map.
	 *
	 * @param definitions the definitions
	 * @return the map
	 */
	private static Map<String, JsonNode> buildSchemaMap(Map<String, Model> definitions) {
		Map<String, JsonNode> schemaMap = new HashMap<>();
		for (Entry<String, Model> entry : definitions.entrySet()) {
			Model definition = entry.getValue();
			// Definitions representing in string schemas are also parsed and added to the list.
			// note- while adding to the list, it will be converted to Model standards,
			// but the references are kept in the JSon schema form itself and they will be parsed differently.
			if(definition instanceof StringSchemaModel)
				definition = BaseCommonUtils.convertStringToModel(((StringSchemaModel)definition).getSchema(), logger, false);
			JsonNode node = mapper.valueToTree(definition);

			// unlike jschema standards swagger model has required in model tree
			// hence updating it as model property for draft-03 standards
			if (definition instanceof ModelImpl) {
				((ObjectNode) node).remove(REQUIRED);
			}
			schemaMap.put(entry.getKey(), node);
		}
		return schemaMap;
	}

	/**
	 * Validates the required array value specified in the model tree, and stitches it to the properties.
	 *
	 * @param node the node
	 */
	private static void removeRequiredFieldInProps(JsonNode node) {
		if (node == null) {
			return;
		}
		// This must run before the loop below strips the per-property flags. Example: properties
		// a{required:true} and b{} give required ["a"].
		ArrayNode requiredFields = getRequiredArrayFieldInProps(node);
		if (!requiredFields.isEmpty(null))
			((ObjectNode) node).set(REQUIRED, requiredFields);

		JsonNode type = node.get("type");
		// A composed model is emitted as type object, and each allOf, anyOf and oneOf member is
		// normalised the same way.
		if (type != null && "composed".equals(type.asText())) {
            ((ObjectNode) node).put("type", "object");
            List<String> ofs = Arrays.asList(STR_ALL_OFF, STR_ANY_OFF, STR_ONE_OFF);
            for (String of : ofs) {
                JsonNode ofNode = node.get(of);
                if (ofNode == null || ofNode.isEmpty(null)) {
                    continue;
                }
                ArrayNode arrayNode = mapper.createArrayNode();
                Iterator<JsonNode> iterator = ofNode.iterator();
                while (iterator.hasNext()) {
                    JsonNode eachNode = iterator.next();
                    removeRequiredFieldInProps(eachNode);
                    arrayNode.add(eachNode);
                }
                ((ObjectNode) node).set(of, arrayNode);
            }
        }

		JsonNode propertiesNode = node.get(PROPERTIES);
		if(propertiesNode == null) {
			// Without properties, an array's items schema is normalised instead. A missing items
			// ends at the null check above.
			removeRequiredFieldInProps(node.get("items"));
			return;
		}
		Iterator<Entry<String, JsonNode>> properties = propertiesNode.fields();
		while (properties.hasNext()) {
			JsonNode value = properties.next().getValue();
			if (!value.path(REQUIRED).isArray())
				((ObjectNode) value).remove(REQUIRED);
			// check if the properties, needs to be removed
			removeRequiredFieldInProps(value);
		}
	}

	/**
	 * Validates the required array value specified in the model tree, and stitches it to the properties.
	 *
	 * @param node the node
	 * @return the required array field in props
	 */
	private static ArrayNode getRequiredArrayFieldInProps(JsonNode node) {
		ArrayNode arrayNode = mapper.createArrayNode();
		JsonNode existingNode = node.get(REQUIRED);
		if(existingNode != null) {
			// A non-empty existing required list wins unchanged, and the per-property flags are
			// then only removed, not merged. An empty list is removed so the flags can rebuild it.
			if (!existingNode.isEmpty(null))
				return arrayNode;
			else
				((ObjectNode) node).remove(REQUIRED);
		}
		JsonNode propertiesNode = node.get(PROPERTIES);
		if(propertiesNode == null)
			return arrayNode;
		Iterator<Entry<String, JsonNode>> properties = propertiesNode.fields();
		while (properties.hasNext()) {
			Entry<String, JsonNode> next = properties.next();
			JsonNode value = next.getValue();
			JsonNode required = value.get(REQUIRED);
			// asText makes boolean true and the string "true" count the same. false, missing or
			// other values are skipped.
			if (required == null || !"true".equals(required.asText()))
				continue;
			arrayNode.add(next.getKey());
		}
		return arrayNode;
	}

	/**
	 * Parses the arrays under the model and validates if it contains $ref.
	 * If found then they are substituted with the correct node and updated.
	 *
	 * @param refKeyToCompare the ref key to compare
	 * @param arrayObject the array node
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 * @param isMockAPI the is mock API
	 */
	private static void parseArrayProperty(String refKeyToCompare, JsonNode arrayObject, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		JsonNode itemsObject = arrayObject.get("items");
		// Mock bounds are added first, then items are substituted with the same circular check as
		// properties.
		if(checkPropertyValue(arrayObject, "type", "array") && itemsObject != null) {
			// update the object for mock api definitions
			if(isMockAPI) {
				if(arrayObject.get("minItems") == null)
					((ObjectNode)arrayObject).put("minItems", 1);
				if(arrayObject.get("maxItems") == null)
					((ObjectNode)arrayObject).put("maxItems", 3);
			}
			parseRefProperty(refKeyToCompare, arrayObject, "items", itemsObject, schemaMap, circularReferenceMap);
		}
	}

	/**
	 * Gets the model properties and parses it to find any references. If found then they are resolved and node is substituted.
	 *
	 * @param refKey the ref key
	 * @param objectNode the object node
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 * @param isMockAPI the is mock API
	 */
	private static void parseModelProperties(String refKey, JsonNode objectNode, Map<String, JsonNode> schemaMap,  Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		JsonNode propertiesNode = objectNode.get(PROPERTIES);
		if(propertiesNode == null)
			return;
		Iterator<Entry<String, JsonNode>> fields = propertiesNode.fields();
		while (fields.hasNext()) {
			Entry<String, JsonNode> entry = fields.next();
			JsonNode fieldValue = entry.getValue();
			parseRefProperty(refKey, propertiesNode, entry.getKey(), fieldValue, schemaMap, circularReferenceMap);
			parseArrayProperty(refKey, fieldValue, schemaMap, circularReferenceMap, isMockAPI);
		}
	}

	/**
	 * Parses the allOf entries of the model and validates if they contain $ref.
	 * If found then they are substituted with the correct node and updated.
	 *
	 * @param refKey the ref key
	 * @param refNode the ref node
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 * @param isMockAPI the is mock API
	 */
	private static void parseAllOfReferences(String refKey, JsonNode refNode, Map<String, JsonNode> schemaMap,  Map<String, Set<String>> circularReferenceMap, boolean isMockAPI) {
		JsonNode allOfNode = refNode.get(STR_ALL_OFF);
		if (allOfNode == null)
			return;
		ArrayNode arrayNode = mapper.createArrayNode();
		Iterator<JsonNode> iterator = allOfNode.iterator();
		while (iterator.hasNext()) {
			JsonNode node = iterator.next();
			JsonNode propertyObject;
			if (node.has("$ref")) {
				propertyObject = parseRefProperty(refKey, null, null, node, schemaMap, circularReferenceMap);
				if(propertyObject != null)
					arrayNode.add(propertyObject);
			} else if (node.has(PROPERTIES)) {
				parseModelProperties(refKey, node, schemaMap, circularReferenceMap, isMockAPI);
				arrayNode.add(node);
			}
		}
		((ObjectNode) refNode).set(STR_ALL_OFF, arrayNode);
	}

	/**
	 * Resolves the $ref field if the <code>refObject</code> contains it.
	 *
	 * @param refKeyToCompare the ref key to compare
	 * @param parentObject the parent object
	 * @param refObjectKey the ref object key. If parentObject is an array node, pass it as null.
	 * @param refObject the ref object
	 * @param schemaMap the schema map
	 * @param circularReferenceMap the circular reference map
	 * @return the referenced node, or null if it is not resolved
	 */
	private static JsonNode parseRefProperty(String refKeyToCompare, JsonNode parentObject, String refObjectKey, JsonNode refObject, Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap) {
		JsonNode ref = refObject.get("$ref");
		if(ref != null) {
			String refKey = ref.textValue();
			if(refKey.startsWith(DEFINITIONS)) {
				refKey = refKey.substring(DEFINITIONS.length());
			}
			JsonNode object = schemaMap.get(refKey);
			Set<String> circularRefSet = circularReferenceMap.get(refKey);
			// substitute the object only if the reference is not a circular reference.
			boolean canSubstituteObject = circularRefSet == null || circularRefSet.isEmpty() || !circularRefSet.contains(refKeyToCompare);
			if (canSubstituteObject) {
				if (parentObject != null &&  object != null)
					((ObjectNode) parentObject).set(refObjectKey, object);
				// Returns the target even when parentObject is null, as for allOf entries. Returns
				// null when the key is not in the map.
				return object;
			}
		}
		return null;
	}

	/**
	 * Check if the passed object has the requested property value.
	 *
	 * @param object the object to search the property
	 * @param propertyKey the property key to be compared
	 * @param propertyValue the property value to be compared
	 * @return true, if successful
	 */
	private static boolean checkPropertyValue(JsonNode object, String propertyKey, String propertyValue) {
		if (object == null || StringUtils.isEmpty(propertyKey))
			return false;
		JsonNode node = object.get(propertyKey);
		return node != null && propertyValue.equals(node.textValue());
	}

	/**
	 * Check for circular reference in the <code>parentKey</code> model.
	 *
	 * @param keyToCheck the key to check
	 * @param parentKey the parent key
	 * @param circularRefKeySet the circular ref key set
	 * @param visitedNodes the visited nodes
	 * @param schemaMap the schema map
	 */
	private static void checkForCircularReferences(String keyToCheck, String parentKey, Set<String> circularRefKeySet, List<String> visitedNodes, Map<String, JsonNode> schemaMap) {
		JsonNode jsonNode = schemaMap.get(parentKey);
		if (jsonNode == null) {
			return;
		}
		// findValues collects $ref values at any depth of the model, including inside properties,
		// items and allOf.
		List<JsonNode> values = jsonNode.findValues("$ref");
		visitedNodes.add(parentKey);
		List<String> refKeys = getRefKeys(values);
		if(refKeys == null || refKeys.isEmpty()) {
			return;
		}
		// visitedNodes stops a model being expanded twice within one root's search, so cycles that
		// do not pass through keyToCheck still end.
		for (String refKey : refKeys) {
			// Only the model whose $ref points straight at keyToCheck is recorded, not the whole
			// path. For A->B->C->A the set for A is {C}.
			if (refKey.equals(keyToCheck)) {
				// circular reference found
				circularRefKeySet.add(parentKey);
			} else if (!visitedNodes.contains(refKey)) {
				// traverse the referenced model that was not visited yet
				checkForCircularReferences(keyToCheck, refKey, circularRefKeySet, visitedNodes, schemaMap);
			}
		}
	}

	/**
	 * Gets the ref keys.
	 *
	 * @param refNodes the ref nodes
	 * @return the ref keys
	 */
	private static List<String> getRefKeys(List<JsonNode> refNodes) {
		if (refNodes == null || refNodes.isEmpty())
			return null;
		List<String> list = new ArrayList<String>();
		for (JsonNode node : refNodes) {
			String refValue = node.textValue();
			// Only refs of the form #/definitions/Name take part in cycle detection.
			if (refValue.startsWith(DEFINITIONS)) {
				String definitionKey = refValue.substring(DEFINITIONS.length());
				list.add(definitionKey);
			}
		}
		return list;
	}
}
