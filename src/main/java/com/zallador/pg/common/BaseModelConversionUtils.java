/*
 * Converts OpenAPI 3 style request bodies, media-type content and schemas into the gateway's
 * Swagger 2 style types: properties, models, body and form parameters, definitions, and
 * consumes/produces lists. Schemas go through convertSchemaToProperty for responses, array items
 * and object fields, or through convertSchemaToModel for bodies and definitions. Both resolve
 * "#/components/schemas/" references against the Components argument; with storeDefinitions they
 * emit "#/definitions/" references instead of inlining the target. On the property path a
 * parsedRefs list records the references being expanded, so a self-referencing schema yields null
 * instead of recursing. GatewaySchema values carry raw schema text, which is parsed through
 * BaseCommonUtils or kept as a string schema.
 */
package com.zallador.pg.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.AbstractModel;
import com.zallador.apigateway.api.model.rest.AbstractNumericProperty;
import com.zallador.apigateway.api.model.rest.AbstractProperty;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.ArrayModel;
import com.zallador.apigateway.api.model.rest.ArrayProperty;
import com.zallador.apigateway.api.model.rest.BaseIntegerProperty;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.BooleanProperty;
import com.zallador.apigateway.api.model.rest.ComposedModel;
import com.zallador.apigateway.api.model.rest.ComposedProperty;
import com.zallador.apigateway.api.model.rest.DateTimeProperty;
import com.zallador.apigateway.api.model.rest.DecimalProperty;
import com.zallador.apigateway.api.model.rest.FormParameter;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.ObjectProperty;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringProperty;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.ComposedSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseModelConversionUtils {

    /**
     * Swagger 2 reference prefix that replaces "#/components/schemas/" when storeDefinitions is
     * set, e.g. "#/components/schemas/Pet" becomes "#/definitions/Pet".
     */
    private static final String DEFINITIONS = "#/definitions/";

    public static void convertContentToResponse(Map<String, MediaType> content, Response response, Components components) {
        convertContentToResponse(content, response, components, false);
    }

    /**
     * Adds one converted schema per media-type key to the response, plus an example for that key
     * when there is one. Null content or null entries are skipped, but response must be non-null
     * whenever content has entries.
     */
    public static void convertContentToResponse(Map<String, MediaType> content, Response response, Components components, boolean storeDefinitions) {
        if (content == null || content.isEmpty())
            return;

        for (Map.Entry<String, MediaType> entry : content.entrySet()) {
            if (entry == null)
                continue;
            MediaType value = entry.getValue();
            if (value == null)
                continue;
            response.addSchema(entry.getKey(), convertSchemaToProperty(value.getSchema(), components, storeDefinitions));

            Object example = value.getExample();

            if (example == null) {
                Map<String, Example> examples = value.getExamples();
                if (examples != null && !examples.isEmpty()) {
                    // An inline example wins; otherwise only the first named example, in the map's
                    // iteration order, is resolved and used.
                    Example resolvedExample = examples.values().iterator().next().resolveExample(components);

                    example = resolvedExample.getValue();
                }
            }
            if (example != null) {
                response.addExample(entry.getKey(), example);
            }
        }
    }

    public static Property convertSchemaToProperty(Schema inputSchema, Components components) {
        return convertSchemaToProperty(inputSchema, components, false);
    }

    public static Property convertSchemaToProperty(Schema inputSchema, Components components, boolean storeDefinitions) {
        return convertSchemaToProperty(inputSchema, components, storeDefinitions, new ArrayList<>());
    }

    /**
     * parsedRefs holds the component names on the current expansion path; callers that start a
     * conversion pass a fresh list through the shorter overloads.
     */
    public static Property convertSchemaToProperty(Schema inputSchema, Components components, boolean storeDefinitions, List<String> parsedRefs) {
        if (inputSchema == null)
            return null;
        String ref = inputSchema.get$ref();
        if (ref != null && !ref.isEmpty()) {
            // A reference must point into component schemas and name something, so
            // "#/definitions/X" or a bare "#/components/schemas/" yields null.
            if (!ref.startsWith("#/components/schemas/") || ref
                    .length() == "#/components/schemas/".length())
                return null;
            // No expansion here: the target is expected to be emitted separately, as
            // setDefinitions does.
            if (storeDefinitions)
                return new RefProperty(DEFINITIONS + ref
                        .substring("#/components/schemas/".length()));
            // Seeing a name again means a cycle, e.g. Node with field next referencing Node: the
            // second visit returns null and convertProperties drops that field.
            if (parsedRefs.contains(ref.substring("#/components/schemas/".length())))
                return null;
            parsedRefs.add(ref.substring("#/components/schemas/".length()));
            Schema resolvedSchema = inputSchema.resolveSchema(components);
            // If resolution fails or gives another reference, control falls through and the
            // referencing schema itself is converted by its own type and format.
            if (resolvedSchema != null && resolvedSchema.get$ref() == null)
                return convertSchemaToProperty(resolvedSchema, components, storeDefinitions, parsedRefs);
        }


        Schema schema = inputSchema;
        if (schema instanceof GatewaySchema) {
            if (storeDefinitions && ((GatewaySchema)schema).getSchema() != null) {
                // Raw text is kept as is, with its component references rewritten to the
                // definitions prefix.
                return new StringSchemaProperty(((GatewaySchema)schema).getSchema().replaceAll("#/components/schemas/", DEFINITIONS));
            }
            // Otherwise the text is parsed into a typed schema; if that fails or yields raw text
            // again, the original text is returned unchanged, without rewriting references.
            schema = BaseCommonUtils.convertStringToSchema(((GatewaySchema)schema).getSchema(), null);
            if (schema == null || schema instanceof GatewaySchema) {
                return new StringSchemaProperty(((GatewaySchema)inputSchema).getSchema());
            }
        }

        String type = schema.getType();
        String format = schema.getFormat();

        // The type-specific property is built first and the common fields are copied over it
        // afterwards, so setBaseProperties overwrites any example or description set during
        // creation.
        AbstractProperty property = createPropertyInstance(components, type, format, schema, storeDefinitions, parsedRefs);
        setBaseProperties(schema, property);
        return property;
    }

    /**
     * Shared by the integer and number branches so both carry the same bounds.
     */
    private static void setNumericProperties(Schema schema, AbstractNumericProperty property) {
        property.setMinimum(schema.getMinimum());
        property.setMaximum(schema.getMaximum());
        property.setExclusiveMinimum(schema.getExclusiveMinimum());
        property.setExclusiveMaximum(schema.getExclusiveMaximum());
        property.setMultipleOf(schema.getMultipleOf());
    }

    /**
     * The type string picks the property class; a null schema, a missing type or an unknown type
     * gives a plain StringProperty. The composed branch is tested last, so a ComposedSchema whose
     * type is, say, "object" becomes an ObjectProperty.
     */
    protected static AbstractProperty createPropertyInstance(Components components, String type, String format, Schema schema, boolean storeDefinitions, List<String> parsedRefs) {
        AbstractProperty result = new StringProperty();
        if (schema == null) {
            return result;
        }
        if ("array".equals(type)) {
            ArrayProperty arrayProperty = new ArrayProperty();
            // Items are set only for an ArraySchema, and the shared parsedRefs lets a cycle
            // through the items be detected.
            if (schema instanceof ArraySchema)
                arrayProperty.setItems(convertSchemaToProperty(((ArraySchema)schema).getItems(), components, storeDefinitions, parsedRefs));
            arrayProperty.setMaxItems(schema.getMaxItems());
            arrayProperty.setMinItems(schema.getMinItems());
            arrayProperty.setUniqueItems(schema.getUniqueItems());
            result = arrayProperty;
        } else if ("string".equals(type)) {
            // For date-time only the enum is carried over; length and pattern are not copied.
            if ("date-time".equals(format)) {
                result = new DateTimeProperty();
                ((DateTimeProperty)result).setEnum(schema.getEnum());
            } else {
                result = new StringProperty(format, schema.getDefault());
                ((StringProperty)result).setEnum(schema.getEnum());
                ((StringProperty)result).setMinLength(schema.getMinLength());
                ((StringProperty)result).setMaxLength(schema.getMaxLength());
                ((StringProperty)result).setPattern(schema.getPattern());
            }
        } else if ("boolean".equals(type)) {
            result = new BooleanProperty(schema.getDefault());
            ((BooleanProperty)result).setEnum(schema.getEnum());
        } else if ("object".equals(type)) {
            // The schema's required list is passed down so the named fields come back marked
            // required.
            result = new ObjectProperty();
            ((ObjectProperty)result).setProperties(convertProperties(schema.getProperties(), components, storeDefinitions, schema.getRequired(), parsedRefs));
        } else if ("integer".equals(type)) {
            result = new BaseIntegerProperty(format);
            setNumericProperties(schema, (AbstractNumericProperty)result);
        } else if ("number".equals(type)) {
            result = new DecimalProperty(format);
            setNumericProperties(schema, (AbstractNumericProperty)result);
        } else if ("composed".equals(type) || schema instanceof ComposedSchema) {
            result = new ComposedProperty();
            // A "composed" type on a schema that is not a ComposedSchema gives an empty
            // ComposedProperty.
            if (schema instanceof ComposedSchema) {
                ((ComposedProperty)result).setAllOf(getSchemaPropertyList(((ComposedSchema)schema).getAllOf(), components, storeDefinitions, parsedRefs));
                ((ComposedProperty)result).setAnyOf(getSchemaPropertyList(((ComposedSchema)schema).getAnyOf(), components, storeDefinitions, parsedRefs));
                ((ComposedProperty)result).setOneOf(getSchemaPropertyList(((ComposedSchema)schema).getOneOf(), components, storeDefinitions, parsedRefs));
                result.setDescription(schema.getDescription());
                result.setExample(schema.getExample());
            }
        }
        return result;
    }

    /**
     * Returns null when properties is null and an empty map when it is empty.
     */
    protected static Map<String, Property> convertProperties(Map<String, Schema> properties, Components components, boolean storeDefinitions, List<String> required, List<String> parsedRefs) {
        int parsedRefLen = parsedRefs.size();
        Map<String, Property> outputProperties = null;
        if (properties != null) {
            outputProperties = new HashMap<>();
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                Property property = convertSchemaToProperty(entry.getValue(), components, storeDefinitions, parsedRefs);
                // parsedRefs is cut back to its length on entry after each field, so references
                // expanded for one field don't block its siblings. E.g. entering with [A], field b
                // expands B to get [A, B], the list is cut back to [A], and field c may also
                // expand B.
                if (parsedRefs.size() > parsedRefLen) {
                    for (int i = parsedRefs.size() - 1; i >= parsedRefLen; i--)
                        parsedRefs.remove(i);
                }
                // Fields that convert to null, such as cyclic or malformed references, are left
                // out of the map.
                if (property != null) {
                    String key = entry.getKey();
                    // Only ever sets required to true here; a field not listed keeps whatever
                    // setBaseProperties gave it.
                    if (required != null && required.contains(key))
                        property.setRequired(true);
                    outputProperties.put(key, property);
                }
            }
        }
        return outputProperties;
    }

    /**
     * Null or empty input gives null and null elements are skipped, but a null conversion result
     * is still added. References recorded while converting one entry stay in parsedRefs for the
     * following entries.
     */
    public static List<Property> getSchemaPropertyList(List<Schema> schemaList, Components components, boolean storeDefinitions, List<String> parsedRefs) {
        if (schemaList == null || schemaList.isEmpty())
            return null;
        List<Property> gatewaySchemaList = new ArrayList<>();
        schemaList.forEach(each -> {
            if (each != null)
                gatewaySchemaList.add(convertSchemaToProperty(each, components, storeDefinitions, parsedRefs));
        });
        return gatewaySchemaList;
    }

    private static void setBaseProperties(Schema schema, AbstractProperty property) {
        // A null property is ignored; otherwise the schema's common fields replace the values
        // already on the property.
        if (property == null)
            return;
        property.setName(schema.getName());
        property.setType(schema.getType());
        property.setFormat(schema.getFormat());
        property.setExample(schema.getExample());
        property.setXml(schema.getXml());
        List<String> required = schema.getRequired();
        // The property counts as required when its own name is in its own schema's required list,
        // e.g. name "id" with required ["id"] gives true; a null list gives false.
        property.setRequired(required == null ? false : required.contains(property.getName()));
        property.setDescription(schema.getDescription());
        property.setTitle(schema.getTitle());
        property.setReadOnly(schema.getReadOnly());
    }

    public static List<Parameter> convertRequestBodyToParameters(RequestBody newRequestBody, Components components, boolean addFormParam) {
        return convertRequestBodyToParameters(newRequestBody, components, addFormParam, false);
    }

    /**
     * The body reference is resolved first. With addFormParam, form media types become one
     * FormParameter per schema field; every other media type shares a single BodyParameter keyed
     * by media type, which is appended after the form parameters. Returns null for a null or
     * unresolvable body or null content, and an empty list for empty content.
     */
    public static List<Parameter> convertRequestBodyToParameters(RequestBody newRequestBody, Components components, boolean addFormParam, boolean storeDefinitions) {
        if (newRequestBody == null) {
            return null;
        }
        RequestBody requestBody = newRequestBody.resolveRequestBody(components);
        if (requestBody == null) {
            return null;
        }

        Map<String, MediaType> content = requestBody.getContent();
        if (content == null) {
            return null;
        }

        List<Parameter> bodyParameters = new ArrayList<>();
        BodyParameter bodyParameter = null;


        for (Map.Entry<String, MediaType> eachContent : content.entrySet()) {
            String key = eachContent.getKey();
            if (("application/x-www-form-urlencoded".equals(key) || "multipart/form-data".equals(key)) && addFormParam) {
                //In V2.0 we don't have media type for form parameters so convert each to a parameter
                List<Parameter> parameters = convertToFormParameter(eachContent.getValue(), components);
                if (parameters != null) {
                    bodyParameters.addAll(parameters);
                }
            } else {
                // Created lazily, so a body with only form content and addFormParam produces no
                // body parameter.
                if (bodyParameter == null) {
                    bodyParameter = new BodyParameter();
                    bodyParameter.setDescription(requestBody.getDescription());
                    Boolean required = requestBody.getRequired();
                    bodyParameter.setRequired(required == null ? false : required.booleanValue());
                }
                convertMediaTypeToBodyParameter(bodyParameter, key, eachContent.getValue(), components, storeDefinitions);
            }
        }

        if (bodyParameter != null) {
            bodyParameters.add(bodyParameter);
        }
        return bodyParameters;
    }

    /**
     * A null media type adds nothing. The example is chosen as in convertContentToResponse.
     */
    private static void convertMediaTypeToBodyParameter(BodyParameter bodyParameter, String key, MediaType mediaType, Components components, boolean storeDefinitions) {

        if (mediaType == null)
            return;

        Schema schema = mediaType.getSchema();


        bodyParameter.addSchema(key, convertSchemaToModel(schema, components, storeDefinitions));

        Object example = mediaType.getExample();

        if (example == null) {
            Map<String, Example> examples = mediaType.getExamples();
            if (examples != null && !examples.isEmpty()) {
                Example resolvedExample = examples.values().iterator().next().resolveExample(components);
                example = resolvedExample.getValue();
            }
        }

        try {
            if (example != null) {
                // Non-string examples are serialized to JSON with Jackson, e.g. a map {id=1}
                // becomes {"id":1}; if serialization fails the example is dropped and nothing is
                // reported.
                bodyParameter.addExample(key, example instanceof String ? (String)example : new ObjectMapper().writeValueAsString(example));
            }
        } catch (JsonProcessingException e) {
        }
    }


    /**
     * Mirrors convertSchemaToProperty but produces Models and keeps no parsedRefs list at this
     * level; object fields still get cycle tracking through convertProperties.
     */
    static Model convertSchemaToModel(Schema inputSchema, Components components, boolean storeDefinitions) {
        if (inputSchema == null)
            return null;
        String ref = inputSchema.get$ref();
        if (ref != null && !ref.isEmpty()) {
            if (!ref.startsWith("#/components/schemas/") || ref.length() == "#/components/schemas/".length())
                return null;
            if (storeDefinitions)
                return new RefModel(DEFINITIONS + ref
                        .substring("#/components/schemas/".length()));
            Schema resolvedSchema = inputSchema.resolveSchema(components);
            if (resolvedSchema != null && resolvedSchema.get$ref() == null)
                return convertSchemaToModel(resolvedSchema, components, false);
        }


        Schema schema = inputSchema;
        if (schema instanceof GatewaySchema) {
            String schemaString = ((GatewaySchema)schema).getSchema();
            // Unlike the property path, null raw text yields null here.
            if (schemaString == null)
                return null;

            if (storeDefinitions) {
                return new StringSchemaModel(schemaString.replaceAll("#/components/schemas/", DEFINITIONS));
            }
            schema = BaseCommonUtils.convertStringToSchema(schemaString, null);
            if (schema == null || schema instanceof GatewaySchema) {
                return new StringSchemaModel(((GatewaySchema)inputSchema).getSchema());
            }
        }

        Model result = null;

        String type = schema.getType();

        // Array models carry both the schema's properties and its converted items.
        if ("array".equals(type)) {
            result = new ArrayModel();
            result.setProperties(convertProperties(schema.getProperties(), components, storeDefinitions));
            result.setDescription(schema.getDescription());
            if (schema instanceof ArraySchema)
                ((ArrayModel)result).setItems(convertSchemaToProperty(((ArraySchema)schema).getItems(), components, storeDefinitions));
            result.setExample(schema.getExample());
            ((ArrayModel)result).setMinItems(schema.getMinItems());
            ((ArrayModel)result).setMaxItems(schema.getMaxItems());
        } else if ("composed".equals(type) || schema instanceof ComposedSchema) {
            result = new ComposedModel();
            if (schema instanceof ComposedSchema) {
                ((ComposedModel)result).setAllOf(getSchemaList(((ComposedSchema)schema).getAllOf(), components, storeDefinitions));
                ((ComposedModel)result).setAnyOf(getSchemaList(((ComposedSchema)schema).getAnyOf(), components, storeDefinitions));
                ((ComposedModel)result).setOneOf(getSchemaList(((ComposedSchema)schema).getOneOf(), components, storeDefinitions));
                result.setDescription(schema.getDescription());
                result.setExample(schema.getExample());
            }
        } else {
            // Any type other than array or composed, including a missing type, becomes a
            // ModelImpl.
            result = getModelImpl(schema, components, storeDefinitions);
        }
        // The cast requires every model built above to extend AbstractModel.
        setBaseModelProperties(schema, (AbstractModel)result);
        return result;
    }

    /**
     * Passes no required list and a fresh parsedRefs, so each model starts its own cycle tracking;
     * ModelImpl receives the required names separately.
     */
    private static Map<String, Property> convertProperties(Map<String, Schema> properties, Components components, boolean storeDefinitions) {
        return convertProperties(properties, components, storeDefinitions, null, new ArrayList<>());
    }

    /**
     * Same null handling as getSchemaPropertyList: null or empty input gives null, null elements
     * are skipped, and null results are kept.
     */
    public static List<Model> getSchemaList(List<Schema> schemaList, Components components, boolean storeDefinitions) {
        if (schemaList == null || schemaList.isEmpty())
            return null;
        List<Model> gatewaySchemaList = new ArrayList<>();
        schemaList.forEach(each -> {
            if (each != null)
                gatewaySchemaList.add(convertSchemaToModel(each, components, storeDefinitions));
        });
        return gatewaySchemaList;
    }

    private static AbstractModel getModelImpl(Schema schema, Components components, boolean storeDefinitions) {
        ModelImpl model = new ModelImpl();
        model.setName(schema.getName());
        model.setFormat(schema.getFormat());
        model.setRequired(schema.getRequired());
        model.setProperties(convertProperties(schema.getProperties(), components, storeDefinitions));
        model.setDescription(schema.getDescription());
        model.setExample(schema.getExample());
        Schema additionalProperties = schema.getAdditionalProperties();
        if (additionalProperties != null) {
            // The two-argument overload is used, so references inside additionalProperties are
            // expanded even when storeDefinitions is true.
            model.setAdditionalProperties(convertSchemaToProperty(additionalProperties, components));
        } else {
            model.setAdditionalProperties(schema.getAdditionalPropertiesAsBoolean());
        }
        model.setXml(schema.getXml());
        model.setDefaultValue(schema.getDefault());
        Boolean uniqueItems = schema.getUniqueItems();
        // A null uniqueItems becomes false.
        model.setUniqueItems(uniqueItems != null && uniqueItems.booleanValue());
        model.setEnum(schema.getEnum());
        model.setMinimum(schema.getMinimum());
        model.setMaximum(schema.getMaximum());
        return model;
    }

    private static void setBaseModelProperties(Schema schema, AbstractModel model) {
        model.setExternalDocs(schema.getExternalDocs());
        String type = model.getType();
        // A type already set on the model is kept; only a missing one is taken from the schema.
        model.setType(type == null ? schema.getType() : type);
        model.setTitle(schema.getTitle());
    }

    /**
     * Each top-level field of the media schema becomes one FormParameter named by its key. The
     * media schema is not reference-resolved here; only its own properties map is read. Returns
     * null when the schema is missing, unparseable or has no properties.
     */
    public static List<Parameter> convertToFormParameter(MediaType mediaType, final Components components) {
        if (mediaType == null)
            return null;

        Schema mediaSchema = mediaType.getSchema();

        if (mediaSchema == null)
            return null;

        Schema schema = mediaSchema;
        if (schema instanceof GatewaySchema) {
            schema = BaseCommonUtils.convertStringToSchema(((GatewaySchema)mediaSchema).getSchema(), null);
            if (schema == null) {
                return null;
            } else if (schema instanceof GatewaySchema) {
                return null;
            }
        }

        Map<String, Schema> properties = schema.getProperties();
        if (properties == null)
            return null;

        List<Parameter> destParams = new ArrayList<>();

        properties.forEach((key, value) -> {
            final String name = key;
            if (value != null) {
                FormParameter parameter = new FormParameter();
                parameter.setName(name);
                convertSchemaToAbstractSerializableParameter(parameter, value, components);
                destParams.add(parameter);
            }
        });
        return destParams;
    }

    static void convertSchemaToAbstractSerializableParameter(AbstractSerializableParameter destParam, Schema oldSchema,
                                                             Components components) {
        if (oldSchema == null)
            return;

        // The field schema is resolved against components first. If that fails, or raw text cannot
        // be parsed into a typed schema, the method returns and the parameter keeps only the
        // fields set before the call.
        Schema schema = oldSchema.resolveSchema(components);
        if (schema == null)
            return;
        if (schema instanceof GatewaySchema) {
            schema = BaseCommonUtils.convertStringToSchema(((GatewaySchema)schema).getSchema(), null);
            if (schema == null) {
                return;
            } else if (schema instanceof GatewaySchema) {
                return;
            }
        }

        if (schema instanceof ArraySchema) {
            destParam.setItems(convertSchemaToProperty(((ArraySchema)schema).getItems(), components));
        }

        destParam.setType(schema.getType());
        destParam.setFormat(schema.getFormat());
        destParam.setMinimum(schema.getMinimum());
        destParam.setMaximum(schema.getMaximum());
        // Default and example are passed to the parameter as strings via BaseCommonUtils.
        destParam.setDefault(BaseCommonUtils.convertObjectToString(schema.getDefault()));
        destParam.setExclusiveMaximum(schema.getExclusiveMaximum());
        destParam.setExclusiveMinimum(schema.getExclusiveMinimum());
        destParam.setExample(BaseCommonUtils.convertObjectToString(schema.getExample()));
        destParam.setMaxItems(schema.getMaxItems());
        destParam.setMinItems(schema.getMinItems());
        destParam.setEnum(schema.getEnum());
        destParam.setMaxLength(schema.getMaxLength());
        destParam.setMinLength(schema.getMinLength());
        destParam.setUniqueItems(schema.getUniqueItems());
        destParam.setMultipleOf(schema.getMultipleOf());
        destParam.setPattern(schema.getPattern());
        destParam.setDescription(schema.getDescription());
        // A null readOnly becomes false.
        destParam.setReadOnly(schema.getReadOnly() != null && schema.getReadOnly().booleanValue());
    }

    /**
     * Every component schema is converted with storeDefinitions true, so component references
     * inside become "#/definitions/" references; null schemas and failed conversions are skipped.
     */
    public static void setDefinitions(RestAPI apiDef) {
        Components components = apiDef.getComponents();
        if (components == null)
            return;
        Map<String, Schema> schemas = components.getSchemas();
        if (schemas == null)
            return;

        for (Map.Entry<String, Schema> entry : schemas.entrySet()) {
            Schema value = entry.getValue();
            if (value == null) {
                continue;
            }
            Model model = BaseModelConversionUtils.convertSchemaToModel(value, components, true);
            if (model == null) {
                continue;
            }
            apiDef.addDefinition(entry.getKey(), model);
        }
    }

    /**
     * Returns the request body's media-type keys in the content map's order, or null for a null
     * body or null content.
     */
    public static List<String> getConsumesFromRequestBody(RequestBody requestBody) {
        if (requestBody == null) {
            return null;
        }

        Map<String, MediaType> content = requestBody.getContent();

        if (content == null) {
            return null;
        }


        return new ArrayList<>(content.keySet());
    }

    /**
     * Collects the media-type keys of all responses into a HashSet, so duplicates collapse and
     * order is unspecified; returns null when no response has content.
     */
    public static List<String> getProducesFromResponses(Map<String, Response> responses) {
        if (responses == null || responses.isEmpty()) {
            return null;
        }
        Set<String> produces = new HashSet<>();
        for (Map.Entry<String, Response> entry : responses.entrySet()) {

            Response value = entry.getValue();

            if (value == null) {
                continue;
            }
            Map<String, MediaType> content = value.getContent();

            if (content != null) {
                produces.addAll(content.keySet());
            }
        }

        if (produces.isEmpty()) {
            return null;
        }

        return new ArrayList<>(produces);
    }
}
