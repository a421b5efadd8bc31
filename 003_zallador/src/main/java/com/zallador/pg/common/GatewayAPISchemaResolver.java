/*
 * Turns the model definitions of a RestAPI into Jackson JSON trees keyed by definition name and
 * replaces "#/definitions/..." $ref entries with the referenced trees. There are two paths.
 * mapSchemaReferences first maps reference cycles across all definitions with a depth-first
 * search, then inserts the shared definition nodes, not copies, wherever no cycle leads back to
 * the referring model. getJsonSchemaNode and resolveReferences build a draft-04 style map and
 * expand deep copies recursively, tracking the definitions being expanded so each chain stops at
 * its first repeat. Both paths edit the trees they build in place and give arrays with items
 * default minItems and maxItems.
 */
package com.zallador.pg.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GatewayAPISchemaResolver {

    /**
     * Selects how buildJsonSchemaMap treats "required": Draft03 drops a model's top-level
     * "required" array, while Draft04 gathers per-property required flags into a top-level array.
     */
    private enum SchemaVersion {
        Draft03,
        Draft04
    }

    /**
     * Logging resources for this class under the gateway commons facility; the logger is passed to
     * the string-to-model conversion.
     */
    static final PGLoggingResources LOG_RES = new PGLoggingResources(GatewayAPISchemaResolver.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    static PGLogger logger = LOG_RES.logger();

    /**
     * Shared static mapper used to turn models into trees, parse schema strings and create the
     * replacement arrays.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /*
    * This method takes in a RestAPI object and returns its definitions keyed by model name, with $ref
    * references substituted wherever this does not cause a circular reference
    */
    public static Map<String, JsonNode> mapSchemaReferences(RestAPI restAPI) throws IOException {
        // A null RestAPI and a RestAPI without definitions both give null, not an empty map, so
        // callers must check for null.
        if (restAPI == null) {
            return null;
        }

        Map<String, Model> definitions = restAPI.getDefinitions();
        if (definitions == null || definitions.isEmpty()) {
            return null;
        }

        /* This approach is applied according to SWAGGER structure return RestAPI object as follows:
           "definitions": {
                  "ErrorModel": {
                    "type": "object",
                    "required": [
                      "message",
                      "code"
                    ],
                    "properties": {
                      "error": {
                        "type": "string"
                      },
                      "error_description": {
                        "type": "string"
                      }
                    }
                  },
                  "Error": {
                    "type": "object",
                    "required": [
                      "message",
                      "code"
                    ],
                    "properties": {
                      "something": {
                        "type": "object",
                        "$ref": "#/definitions/ErrorModel"
                        },
                      "code": {
                        "type": "string"
                      }
                    }
                  }
               }
         */

        // check the recursive references and develop a recursive reference map
        Map<String, JsonNode> schemaMap = buildSchemaMap(definitions);
        // Maps a model name to the models that refer to it directly while being reachable from it,
        // meaning the models on a cycle through it; models on no cycle get no entry.
        Map<String, Set<String>> circularReferenceMap = new HashMap<>();
        // One list is reused for every search and cleared after each, so each model's search
        // starts with nothing visited.
        List<String> visitedNodes = new ArrayList<>();

        //for every entry of type <modelName, JsonNode>
        for (Map.Entry<String, JsonNode> entry : schemaMap.entrySet()) {
            Set<String> circularRefKeySet = new HashSet<>();
            // Example: if A refers to B and B refers to A, the search from A reaches B, finds B's
            // reference back to A and records B, so A maps to {B}; likewise B maps to {A}.
            checkForCircularReferences(entry.getKey(), entry.getKey(), circularRefKeySet, visitedNodes, schemaMap);
            visitedNodes.clear();

            // Leaving acyclic models out means parseRefProperty finds no set for them and always
            // allows substitution.
            if (!circularRefKeySet.isEmpty()) {
                circularReferenceMap.put(entry.getKey(), circularRefKeySet);
            }
        }

        //for every entry of type <modelName, JsonNode>
        for (Map.Entry<String, JsonNode> entry : schemaMap.entrySet()) {
            // The inserted nodes are the schemaMap instances themselves, so a definition already
            // rewritten earlier in the HashMap's iteration order goes in rewritten, and later
            // edits to it appear everywhere it was inserted.
            parseModelProperties(entry.getKey(), entry.getValue(), schemaMap, circularReferenceMap);
            //parse allOf section for $refs
            parseAllOfReferences(entry.getKey(), entry.getValue(), schemaMap, circularReferenceMap);
        }

        // The returned map holds the same nodes that were rewritten in place above.
        return schemaMap;
    }
    
    /**
     * Returns a fully expanded draft-04 schema for one definition name, or null when the name is
     * empty, the definitions cannot be read, are empty or lack the name.
     */
    public static JsonNode getJsonSchemaNode(final String refKey, RestAPI restAPI) {
        if (StringUtils.isEmpty(refKey)) {
            return null;
        }

        Map<String, Model> definitions;
        try {
            definitions = restAPI.getDefinitions();
        } catch (IOException e) {
            return null;
        }
        if (definitions == null || definitions.isEmpty()) {
            return null;
        }
        if (!definitions.containsKey(refKey)) {
            return null;
        }

        // The map is rebuilt from the models on every call, so each call expands fresh trees.
        Map<String, JsonNode> schemaMap = buildJsonSchemaMap(definitions, SchemaVersion.Draft04);
        JsonNode schemaNode = schemaMap.get(refKey);
        if (schemaNode == null) {
            return null;
        }

        // The requested definition is not marked as in progress, so a definition that refers to
        // itself is expanded once more before the marker stops it.
        return resolveReferences(schemaNode, schemaMap);
    }

    /**
     * Blank input and any exception, including a JSON parse failure, give null.
     */
    public static JsonNode resolveReferences(String jsonString, final RestAPI restAPI) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            JsonNode schemaNode = mapper.readTree(jsonString);
            // `required` flags inside the properties are collected into a draft-04 style `required` array
            // before the references are resolved.
            removeRequiredFieldInProps(schemaNode);
            // Converting the flags first matters because the expanded definitions were converted
            // the same way when the map was built.
            return resolveReferences(schemaNode, restAPI);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Without a RestAPI or definitions the node comes back unexpanded but still with its required
     * flags converted by the caller.
     */
    private static JsonNode resolveReferences(JsonNode jsonNode, final RestAPI restAPI) throws IOException {
        if (jsonNode == null) {
            return null;
        }

        if (restAPI == null) {
            return jsonNode;
        }

        Map<String, Model> definitions = restAPI.getDefinitions();
        if (definitions == null || definitions.isEmpty()) {
            return jsonNode;
        }

        Map<String, JsonNode> schemaMap = buildJsonSchemaMap(definitions, SchemaVersion.Draft04);
        return resolveReferences(jsonNode, schemaMap);
    }

    private static JsonNode resolveReferences(JsonNode jsonNode, final Map<String, JsonNode> schemaMap) {
        // Only the keys of this map are used, as the stack of definitions being expanded; the sets
        // stored as values stay empty.
        Map<String, Set<String>> circularReferenceMap = new HashMap<>();
        resolveEverything(jsonNode, schemaMap, circularReferenceMap);
        return jsonNode;
    }

    private static void resolveEverything(JsonNode jsonNode, final Map<String, JsonNode> schemaMap,
            final Map<String, Set<String>> circularReferenceMap) {
        // Properties are handled before the allOf/anyOf/oneOf arrays of the same node.
        resolvePropertiesNode(jsonNode, schemaMap, circularReferenceMap);
        resolveAllOfAnyOfOneOfNode(jsonNode, schemaMap, circularReferenceMap);
    }

    private static void resolvePropertiesNode(JsonNode objectNode, final Map<String, JsonNode> schemaMap,
            final Map<String, Set<String>> circularReferenceMap) {
        JsonNode propertiesNode = objectNode.get("properties");
        if (propertiesNode == null) {
            return;
        }

        // Only three shapes of property are walked: a $ref, an array type and a node holding a
        // combining keyword; an inline object with its own "properties" is not descended here.
        Iterator<Map.Entry<String, JsonNode>> properties = propertiesNode.fields();
        while (properties.hasNext()) {
            Map.Entry<String, JsonNode> entry = properties.next();
            String propertyKey = entry.getKey();
            JsonNode propertyValueNode = entry.getValue();

            // $ref is tested first, so a property that has both $ref and "type": "array" is
            // handled only as a reference.
            if (propertyValueNode.get("$ref") != null) {
                resolveRefNode(propertiesNode, propertyKey, propertyValueNode, schemaMap, circularReferenceMap);
            } else if (checkPropertyValue(propertyValueNode, "type", "array")) {
                resolveArrayNode(propertyValueNode, schemaMap, circularReferenceMap);
            } else if (propertyValueNode.get("allOf") != null || propertyValueNode.get("anyOf") != null
                    || propertyValueNode.get("oneOf") != null) {
                resolveAllOfAnyOfOneOfNode(propertyValueNode, schemaMap, circularReferenceMap);
            }
        }
    }

    /**
     * Replaces refObject with an expanded deep copy of the referenced definition, appended when
     * the parent is an array and set under refObjectKey when it is an object.
     */
    private static void resolveRefNode(JsonNode parentNode, String refObjectKey, JsonNode refObject,
            final Map<String, JsonNode> schemaMap, final Map<String, Set<String>> circularReferenceMap) {
        JsonNode refValue = refObject.get("$ref");
        if (refValue == null) {
            return;
        }

        // Only the "#/definitions/" prefix is stripped; any other reference is looked up by its
        // full text and normally misses.
        String refKey = refValue.textValue();
        if (refKey.startsWith("#/definitions/")) {
            refKey = refKey.substring("#/definitions/".length());
        }

        JsonNode object = schemaMap.get(refKey);
        // A name not in the map leaves an object parent untouched, so its $ref stays; with an
        // array parent nothing is appended and the entry is missing from the rebuilt array.
        if (object != null) {
            if (circularReferenceMap.containsKey(refKey)) {
                // the definition is already being resolved further up, so the reference is kept as it is
                if (parentNode instanceof ArrayNode) {
                    ((ArrayNode) parentNode).add(refObject);
                }
                return;
            }
            // Copying keeps edits made while expanding this occurrence out of the map entry that
            // other references copy from.
            JsonNode resolvedObject = object.deepCopy();
            if (parentNode instanceof ArrayNode) {
                ((ArrayNode) parentNode).add(resolvedObject);
            } else {
                ((ObjectNode) parentNode).set(refObjectKey, resolvedObject);
            }
            // Marking before recursing stops cycles, and removing the mark in finally lets sibling
            // references to the same definition expand fully. Example: with A.b to B and B.a to A,
            // expanding A gives A{b: B{a: A{b: {$ref B}}}}.
            circularReferenceMap.put(refKey, new HashSet<String>());
            try {
                resolveEverything(resolvedObject, schemaMap, circularReferenceMap);
            } finally {
                circularReferenceMap.remove(refKey);
            }
        }
    }

    /**
     * Only an array with items is changed: missing minItems and maxItems become 1 and 3, values
     * already there are kept, and an items $ref is expanded in place; inline items are not walked.
     */
    private static void resolveArrayNode(JsonNode arrayObject, final Map<String, JsonNode> schemaMap,
            final Map<String, Set<String>> circularReferenceMap) {
        if (checkPropertyValue(arrayObject, "type", "array")) {
            JsonNode itemsObject = arrayObject.get("items");
            if (itemsObject != null) {
                if (arrayObject.get("minItems") == null) {
                    ((ObjectNode) arrayObject).put("minItems", 1);
                }
                if (arrayObject.get("maxItems") == null) {
                    ((ObjectNode) arrayObject).put("maxItems", 3);
                }
                if (itemsObject.get("$ref") != null) {
                    resolveRefNode(arrayObject, "items", itemsObject, schemaMap, circularReferenceMap);
                }
            }
        }
    }

    /**
     * For each of allOf, anyOf and oneOf the array is rebuilt: $ref entries become expanded
     * copies, or stay as $ref when circular, entries with "properties" are kept after their flags
     * are converted and their properties resolved, and entries of any other shape are dropped.
     */
    private static void resolveAllOfAnyOfOneOfNode(JsonNode refNode, final Map<String, JsonNode> schemaMap,
            final Map<String, Set<String>> circularReferenceMap) {
        List<String> ofs = Arrays.asList("allOf", "anyOf", "oneOf");
        for (String ofName : ofs) {
            JsonNode ofNode = refNode.get(ofName);
            // An empty combining array is left as it is rather than replaced.
            if (ofNode != null && !ofNode.isEmpty(null)) {
                ArrayNode arrayNode = mapper.createArrayNode();
                Iterator<JsonNode> iterator = ofNode.iterator();
                while (iterator.hasNext()) {
                    JsonNode node = iterator.next();
                    if (node.has("$ref")) {
                        resolveRefNode(arrayNode, null, node, schemaMap, circularReferenceMap);
                    } else if (node.has("properties")) {
                        removeRequiredFieldInProps(node);
                        // The entry is added before its properties are resolved; resolution edits
                        // it in place, so the array holds the result.
                        arrayNode.add(node);
                        resolvePropertiesNode(node, schemaMap, circularReferenceMap);
                    }
                }
                ((ObjectNode) refNode).set(ofName, arrayNode);
            }
        }
    }

    /**
     * Converts each definition to a tree, applying the "required" handling chosen by
     * schemaVersion.
     */
    private static Map<String, JsonNode> buildJsonSchemaMap(Map<String, Model> definitions, SchemaVersion schemaVersion) {
        Map<String, JsonNode> schemaMap = new HashMap<>();
        for (Map.Entry<String, Model> entry : definitions.entrySet()) {
            Model definition = entry.getValue();
            if (definition instanceof StringSchemaModel) {
                String schema = ((StringSchemaModel) definition).getSchema();
                //skip building json if the string does not represent a valid json object
                if (!com.zallador.apigateway.api.util.CommonUtils.isJsonObject(schema)) {
                    // A skipped string schema has no map entry, so references to that name remain
                    // unresolved.
                    continue;
                }
                definition = com.zallador.pg.common.CommonUtils.convertStringToModel(schema, logger, false);
            }
            // valueToTree builds a new tree, so the in-place edits made later do not reach the
            // Model objects.
            JsonNode node = mapper.valueToTree(definition);
            if (schemaVersion == SchemaVersion.Draft03) {
                if (definition instanceof ModelImpl) {
                    ((ObjectNode) node).remove("required");
                }
            } else if (schemaVersion == SchemaVersion.Draft04) {
                removeRequiredFieldInProps(node);
            }

            schemaMap.put(entry.getKey(), node);
        }
        return schemaMap;
    }

    /**
     * Unlike buildJsonSchemaMap, string schemas are converted without the JSON-object check, and
     * each ModelImpl tree loses its top-level "required".
     */
    private static Map<String, JsonNode> buildSchemaMap(Map<String, Model> definitions) {
        Map<String, JsonNode> schemaMap = new HashMap<>();
        for (Map.Entry<String, Model> entry : definitions.entrySet()) {
            Model definition = entry.getValue();
            if (definition instanceof StringSchemaModel) {
                definition = com.zallador.pg.common.CommonUtils.convertStringToModel(((StringSchemaModel) definition).getSchema(), logger, false);
            }
            JsonNode node = mapper.valueToTree(definition);
            if (definition instanceof ModelImpl) {
                ((ObjectNode) node).remove("required");
            }
            schemaMap.put(entry.getKey(), node);
        }
        return schemaMap;
    }

    /**
     * Rewrites per-property required flags as a draft-04 "required" array at every depth. Example:
     * {properties: {id: {required: true}, name: {}}} becomes {required: ["id"], properties: {id:
     * {}, name: {}}}.
     */
    private static void removeRequiredFieldInProps(JsonNode node) {
        ArrayNode requiredFields = getRequiredArrayFieldInProps(node);
        // The array is written only when non-empty, and it can only be non-empty when the node had
        // no "required" of its own.
        if (!requiredFields.isEmpty(null)) {
            ((ObjectNode) node).put("required", requiredFields);
        }
        JsonNode propertiesNode = node.get("properties");
        if (propertiesNode == null) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> properties = propertiesNode.fields();
        while (properties.hasNext()) {
            JsonNode value = properties.next().getValue();
            // An array-valued "required" belongs to a nested object schema and is kept; any other
            // value is the per-property flag, which the parent step has already read.
            if (!value.path("required").isArray()) {
                ((ObjectNode) value).remove("required");
            }
            removeRequiredFieldInProps(value);
        }
    }

    /**
     * Collects names of properties whose "required" reads as the text "true", so both boolean true
     * and the string "true" count; an existing "required" on the node or missing properties give
     * an empty array.
     */
    private static ArrayNode getRequiredArrayFieldInProps(JsonNode node) {
        ArrayNode arrayNode = mapper.createArrayNode();
        JsonNode existingNode = node.get("required");
        if (existingNode != null) {
            return arrayNode;
        }
        JsonNode propertiesNode = node.get("properties");
        if (propertiesNode == null) {
            return arrayNode;
        }
        Iterator<Map.Entry<String, JsonNode>> properties = propertiesNode.fields();
        while (properties.hasNext()) {
            Map.Entry<String, JsonNode> next = properties.next();
            JsonNode value = next.getValue();
            JsonNode required = value.get("required");
            if (required != null && "true".equals(required.asText())) {
                arrayNode.add(next.getKey());
            }
        }
        return arrayNode;
    }

    /*
    * refKeyToCompare: Parent node's key against which checking for circular reference
    * arrayObject        : jsonNode of a property whose items may hold a ref
    * schemaMap        : Map<modelName, jsonNode>
    * circularReferenceMap   : Map<String, Set<String>>: <modelName, Set<models in which we have ref to modelName> >
    * */
    private static void parseArrayProperty(String refKeyToCompare, JsonNode arrayObject,
                                           Map<String, JsonNode> schemaMap, Map<String, Set<String>> circularReferenceMap) {
        // Called for every property, so the type check makes it a no-op for non-arrays;
        // refKeyToCompare decides whether an items reference may be substituted.
        JsonNode itemsObject = arrayObject.get("items");
        if (checkPropertyValue(arrayObject, "type", "array") && itemsObject != null) {
            if (arrayObject.get("minItems") == null) {
                ((ObjectNode) arrayObject).put("minItems", 1);
            }

            if (arrayObject.get("maxItems") == null) {
                ((ObjectNode) arrayObject).put("maxItems", 3);
            }

            // The items $ref, if allowed, is replaced under "items" by the shared definition node
            // itself.
            parseRefProperty(refKeyToCompare, arrayObject, "items", itemsObject, schemaMap, circularReferenceMap);
        }
    }

    /*The prop could be string, integer and can be an object.
    * objectNode : model under the definitions, e.g. "Error"
    * refKey : key of definitions ref, for e.g. ErrorModels
    * */
    private static void parseModelProperties(String refKey, JsonNode objectNode, Map<String, JsonNode> schemaMap,
                                             Map<String, Set<String>> circularReferenceMap) {
        // Each property's top-level $ref is substituted inside propertiesNode, then the original
        // value is checked as an array for an items reference.
        JsonNode propertiesNode = objectNode.get("properties");
        if (propertiesNode == null) {
            return;
        }

        Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode fieldValue = entry.getValue();
            // parseRefProperty does nothing when the value has no $ref, so plain properties pass
            // through.
            parseRefProperty(refKey, propertiesNode, entry.getKey(), fieldValue, schemaMap, circularReferenceMap);
            parseArrayProperty(refKey, fieldValue, schemaMap, circularReferenceMap);
        }
    }

    /*refKey : key of definitions ref, for e.g. ErrorModels
    * refNode : model under the definitions, e.g. "Error"; parent node of allOf
    * */
    private static void parseAllOfReferences(String refKey, JsonNode refNode, Map<String, JsonNode> schemaMap,
                                             Map<String, Set<String>> circularReferenceMap) {

        // Only allOf is handled on this path, not anyOf or oneOf.
        JsonNode allOfNode = refNode.get("allOf");
        if (allOfNode == null) {
            return;
        }

        ArrayNode arrayNode = mapper.createArrayNode();
        Iterator<JsonNode> iterator = allOfNode.iterator();
        while (iterator.hasNext()) {
            JsonNode node = iterator.next();
            if (node.has("$ref")) {
                //if the $ref is replaceable, then parseRefProperty method will return the jsonNode of the $ref
                //otherwise it will return null
                JsonNode propertyObject = parseRefProperty(refKey, null, null, node, schemaMap, circularReferenceMap);
                // A null result, meaning a reference circular back to refKey or a missing
                // definition, drops the entry from the rebuilt allOf, as does an entry with
                // neither $ref nor properties.
                if (propertyObject != null) {
                    arrayNode.add(propertyObject);
                }
            } else if (node.has("properties")) {
                parseModelProperties(refKey, node, schemaMap, circularReferenceMap);
                arrayNode.add(node);
            }
        }

        ((ObjectNode) refNode).set("allOf", arrayNode);
    }

    /*
    * refKeyToCompare: Parent node's key against which checking for circular reference
    * parentObject  : jsonNode
    * refObjectKey       : key under which the resolved object is set in parentObject
    * refObject      : jsonNode <--- this is a ref in Json object type
    * schemaMap        : Map<modelName, jsonNode>
    * circularReferenceMap   : Map<String, Set<String>>: <modelName, Set<models in which we have ref to modelName> >
    * */
    private static JsonNode parseRefProperty(String refKeyToCompare, JsonNode parentObject, String refObjectKey,
                                      JsonNode refObject, Map<String, JsonNode> schemaMap,
                                      Map<String, Set<String>> circularReferenceMap) {
        // Returns the referenced definition node when substitution is allowed and also sets it
        // under refObjectKey when a parent is given; otherwise returns null.
        JsonNode refValue = refObject.get("$ref");
        if (refValue != null) {
            String refKey = refValue.textValue();
            if (refKey.startsWith("#/definitions/")) {
                refKey = refKey.substring("#/definitions/".length());
            }

            JsonNode object = schemaMap.get(refKey);
            Set<String> circularRefSet = circularReferenceMap.get(refKey);
            // Example: with A and B referring to each other, B maps to {A}, so A's reference to B
            // is refused, while a model C referring to B from outside the cycle is allowed.
            boolean canSubstituteObject = (circularRefSet == null || circularRefSet.isEmpty())
                    ? true : (circularRefSet.contains(refKeyToCompare) ? false : true);

            if (canSubstituteObject) {
                // When substitution is allowed but the name is missing, null is returned and
                // nothing is set.
                if (parentObject != null && object != null) {
                    ((ObjectNode) parentObject).set(refObjectKey, object);
                }
                return object;
            }
        }

        return null;
    }

    /**
     * textValue is null for non-text nodes, so only a string field equal to propertyValue matches;
     * a boolean or number never does.
     */
    private static boolean checkPropertyValue(JsonNode object, String propertyKey, String propertyValue) {
        if (object == null || StringUtils.isEmpty(propertyKey)) {
            return false;
        }
        JsonNode node = object.get(propertyKey);
        if (node != null && propertyValue.equals(node.textValue())) {
            return true;
        }
        return false;
    }

    /**
     * Depth-first walk from parentKey through every "#/definitions/" reference in each
     * definition's tree; each definition that refers directly to keyToCheck is added to
     * circularRefKeySet, and a definition referring to itself lands in its own set.
     */
    private static void checkForCircularReferences(final String keyToCheck, final String parentKey,
            Set<String> circularRefKeySet, List<String> visitedNodes, final Map<String, JsonNode> schemaMap) {
        JsonNode jsonNode = schemaMap.get(parentKey);
        // A reference to an unknown definition ends that branch.
        if (jsonNode == null) {
            return;
        }
        // findValues gathers $ref values at any depth, including inside properties, items and
        // allOf.
        List<JsonNode> values = jsonNode.findValues("$ref");
        visitedNodes.add(parentKey);
        List<String> refKeys = getRefKeys(values);
        if (refKeys == null || refKeys.isEmpty()) {
            return;
        }
        for (String refKey : refKeys) {
            // The cycle closes here, so the walk does not continue past keyToCheck.
            if (refKey.equals(keyToCheck)) {
                circularRefKeySet.add(parentKey);
            } else {
                // Skipping visited definitions keeps the walk finite when cycles do not pass
                // through keyToCheck.
                if (!visitedNodes.contains(refKey)) {
                    checkForCircularReferences(keyToCheck, refKey, circularRefKeySet, visitedNodes, schemaMap);
                }
            }
        }
    }

    /**
     * Returns null for no references; values without the "#/definitions/" prefix are skipped, so
     * they never count toward a cycle.
     */
    private static List<String> getRefKeys(List<JsonNode> refNodes) {
        if (refNodes == null || refNodes.isEmpty()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (JsonNode node : refNodes) {
            String refValue = node.textValue();
            if (refValue.startsWith("#/definitions/")) {
                String refKeyName = refValue.substring("#/definitions/".length());
                list.add(refKeyName);
            }
        }
        return list;
    }

}
