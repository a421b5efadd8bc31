/*
 * Converts API definitions between the gateway's Swagger-2-style REST model (Property, Model, v2
 * parameters, responses holding a schema map) and its OpenAPI 3 types (Schema, Parameter,
 * RequestBody, MediaType, Header). convertPropertyToSchema and convertModelToSchema pick a builder
 * by runtime type. Builders recurse into items, properties, allOf and additionalProperties, then
 * copy the shared fields through toSchemaFromAbstractProperty or toSchemaFromAbstractModel. V2
 * parameters are split by location: header, query and path become OpenAPI Parameters, while body
 * and formData are merged into one RequestBody keyed by media type. Responses are converted
 * forward with convertResponses and back with convertFromNewResponses, which resolve response and
 * header objects against Components before converting.
 */
package com.zallador.pg.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.AbstractNumericProperty;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.AbstractProperty;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.ArrayModel;
import com.zallador.apigateway.api.model.rest.ArrayProperty;
import com.zallador.apigateway.api.model.rest.BaseIntegerProperty;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.BooleanProperty;
import com.zallador.apigateway.api.model.rest.ComposedModel;
import com.zallador.apigateway.api.model.rest.ComposedProperty;
import com.zallador.apigateway.api.model.rest.CookieParameter;
import com.zallador.apigateway.api.model.rest.DateProperty;
import com.zallador.apigateway.api.model.rest.DateTimeProperty;
import com.zallador.apigateway.api.model.rest.DecimalProperty;
import com.zallador.apigateway.api.model.rest.HeaderParameter;
import com.zallador.apigateway.api.model.rest.MapProperty;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.ObjectProperty;
import com.zallador.apigateway.api.model.rest.PathParameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.QueryParameter;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.StringProperty;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.component.ApiResponse;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.BooleanSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.ComposedSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.DateSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.IntegerSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.MapSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.NumberSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.ObjectSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.api.model.rest.openapi.schema.StringSchema;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelConversionUtils extends BaseModelConversionUtils {
    /**
     * Class-level loggers. Methods that take a PGLogger parameter named logger shadow this field,
     * so among the methods here only convertHeaderToProperty writes to it.
     */
    protected final static LogUtils log = new LogUtils(ModelConversionUtils.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT); //$NON-NLS-1$
    protected final static PGLogger logger = log.getLogger();
	/**
	 * This method converts {@link Property} to openapi {@link Schema}
	 * @param property
	 * @param logger
	 * @return {@link Schema}
	 */
	public static Schema convertPropertyToSchema(Property property, PGLogger logger) {
		// A null input returns null, so optional nested parts such as items or
		// additionalProperties can be passed straight in without a check by the caller.
		if (property == null)
			return null;
		// Branches are tested from top to bottom, so a property that matches several of these
		// types is handled by the first one that matches.
		if (property instanceof ArrayProperty) {
			return toArraySchema(((ArrayProperty)property),logger);
		} else if (property instanceof BaseIntegerProperty) {
			// Integer properties get an IntegerSchema holding the numeric bounds and the shared
			// fields. The DecimalProperty branch uses the same helper with a NumberSchema.
			return (toSchemaFromAbstractNumericProperty((AbstractNumericProperty)property, new IntegerSchema()));
		} else if (property instanceof BooleanProperty) {
			BooleanSchema schema = new BooleanSchema();
			schema.setEnum((((BooleanProperty) property).getEnum()));
			// The default is passed through CommonUtils.convertObjectToString, because the schema
			// stores it as text.
			schema.setDefault(CommonUtils.convertObjectToString(((BooleanProperty) property).getDefault()));
			return (toSchemaFromAbstractProperty(property, schema));
		} else if (property instanceof DecimalProperty) {
			return (toSchemaFromAbstractNumericProperty((AbstractNumericProperty)property, new NumberSchema()));
		} else if (property instanceof ObjectProperty) {
			return toObjectSchema(((ObjectProperty)property),logger);
		} else if (property instanceof RefProperty) {
			return toRefSchema(((RefProperty)property));
		} else if (property instanceof StringProperty) {
			return toStringSchema(((StringProperty)property));
		} else if (property instanceof StringSchemaProperty) {
			// The schema text is parsed back into a Property. If parsing still yields a
			// StringSchemaProperty, the raw text is wrapped in a GatewaySchema. Otherwise the
			// parsed property goes back through this method, so it is converted by its real type.
			String schema = (((StringSchemaProperty)property).getSchema());
			Property stringToProperty = CommonUtils.convertStringToProperty(schema,logger,false);
			if (stringToProperty instanceof StringSchemaProperty)
				return new GatewaySchema(schema);
			else
				return convertPropertyToSchema(stringToProperty, logger);
		} else if (property instanceof DateTimeProperty) { //DateTimeProperty extends StringProperty hence can typecast to StringProperty
			return toStringSchema(((StringProperty)property));
		} else if (property instanceof DateProperty) {
			return toSchemaFromAbstractProperty(property,new DateSchema());
		} else if (property instanceof MapProperty) {
			return toMapSchema(((MapProperty)property), logger);
		} else if (property instanceof ComposedProperty) {
			return toComposedSchema(((ComposedProperty)property), logger);
		} else {
			// Property types not listed above give null rather than an error. toSchemaMap then
			// stores a null value for that key, and toSchemas stores a null element.
			return null;
		}	
	}

	/**
	 * This method converts {@link StringProperty} to {@link StringSchema}
	 * @param property
	 * @return {@link StringSchema}
	 */
	private static StringSchema toStringSchema(StringProperty property) {
		// Copies the string-specific constraints first and the shared fields last. The two sets of
		// setters touch different fields, so neither overwrites the other.
		StringSchema schema = new StringSchema();
		schema.setEnum(property.getEnum());
		schema.setMaxLength(property.getMaxLength());
		schema.setMinLength(property.getMinLength());
		schema.setDefault(CommonUtils.convertObjectToString(property.getDefault()));
		schema.setPattern(property.getPattern());
		toSchemaFromAbstractProperty(property,schema);
		return schema;
	}
	
	/**
	 * This method converts {@link ArrayProperty} to {@link ArraySchema}
	 * @param property
	 * @param logger 
	 * @return {@link ArraySchema}
	 */
	private static ArraySchema toArraySchema(ArrayProperty property,PGLogger logger) {
		ArraySchema schema = new ArraySchema();
		schema.setType(property.getType());
		schema.setUniqueItems(property.getUniqueItems());
		// Items are converted recursively, so an array of arrays becomes nested ArraySchemas. A
		// null items value leaves items null.
		schema.setItems(convertPropertyToSchema(property.getItems(), logger));
		schema.setMaxItems(property.getMaxItems());
		schema.setMinItems(property.getMinItems());
		toSchemaFromAbstractProperty(property, schema);
		return schema;
	}	
	
	/**
	 * This method converts {@link Model} to {@link Schema}
	 * @param model
	 * @param logger
	 * @return {@link Schema} 
	 */
	public static Schema convertModelToSchema(Model model, PGLogger logger) {
		if (model == null)
			return null;
		// toObjectSchema(Model, ...) casts its argument to ModelImpl, so it must only be reached
		// through this branch. The static type Model selects that overload rather than the
		// ObjectProperty one.
		if (model instanceof ModelImpl) {
			return toObjectSchema(model, logger);
		} else if (model instanceof RefModel) {
			return (toRefSchema(((RefModel)model), logger));
		} else if (model instanceof ArrayModel) {
			return toArraySchema(((ArrayModel)model), logger);
		} else if (model instanceof StringSchemaModel) {
			// Works like the StringSchemaProperty branch: the text is parsed into a Model, kept
			// raw in a GatewaySchema if it stays a StringSchemaModel, and otherwise converted
			// recursively.
			String schema = (((StringSchemaModel)model).getSchema());
			Model stringToModel = CommonUtils.convertStringToModel(schema, logger, false);
			if (stringToModel instanceof StringSchemaModel)
				return new GatewaySchema(schema);
			else
				return convertModelToSchema(stringToModel, logger);
		} else if (model instanceof ComposedModel) {
			return toComposedSchema(((ComposedModel)model), logger);
		} else {
			return null;
		}
	}
	
	/**
	 * This method converts {@link ComposedModel} to {@link ComposedSchema}
	 * @param model
	 * @param logger
	 * @return {@link ComposedSchema}
	 */
	private static ComposedSchema toComposedSchema(ComposedModel model,PGLogger logger) {
		ComposedSchema schema = new ComposedSchema();
		// Each allOf member goes back through convertModelToSchema. A null or empty allOf list
		// leaves allOf null, because toSchemaList returns null in that case.
		schema.setAllOf(toSchemaList(model.getAllOf(), logger));
		schema.setDescription(model.getDescription());
		schema.setExample(CommonUtils.convertObjectToString(model.getExample()));
		toSchemaFromAbstractModel(model,schema);
		return schema;
	}	

	/**
	 * This method converts {@link ComposedProperty} to {@link ComposedSchema}
	 * @param property
	 * @param logger
	 * @return {@link ComposedSchema}
	 */	
	private static ComposedSchema toComposedSchema(ComposedProperty property, PGLogger logger) {
		ComposedSchema schema = new ComposedSchema();
		// Same as the model overload, except that the allOf members are Properties and are
		// converted through toSchemas.
		schema.setAllOf(toSchemas(property.getAllOf(), logger));
		schema.setDescription(property.getDescription());
		schema.setExample(CommonUtils.convertObjectToString(property.getExample()));
		toSchemaFromAbstractProperty(property,schema);
		return schema;
	}
	
	/**
	 * This method converts {@link List} contains {@link Property} to {@link List} contains {@link Schema}
	 * @param properties
	 * @param logger
	 * @return {@link List} contains {@link Schema}
	 */
	private static List<Schema> toSchemas(List<Property> properties, PGLogger logger) {
		// Null and empty input both give null rather than an empty list. A member that cannot be
		// converted becomes a null element in its original position.
		if (properties == null || properties.isEmpty())
			return null;
		List<Schema> result = new ArrayList<>();
		properties.forEach(property -> result.add(convertPropertyToSchema(property, logger)));
		return result;
	}	

	/**
	 * This method converts {@link List} contains {@link Model} to {@link List} contains {@link Schema}
	 * @param models
	 * @param logger
	 * @return {@link List} contains {@link Schema}
	 */
	private static List<Schema> toSchemaList(List<Model> models, PGLogger logger) {
		if (models == null || models.isEmpty())
			return null;
		List<Schema> result = new ArrayList<>();
		// Keeps the order of the source list. Each model goes through the full model dispatch.
		models.forEach(model -> result.add(convertModelToSchema(model,logger)));
		return result;
	}
	
	/**
	 * This method converts {@link Map} contains key as {@link String} and value as {@link Property} to {@link Map} contains key as {@link String} and value as {@link Schema}
	 * If required param is not null, then required fields are set into required param.
	 * @param properties
	 * @param logger
	 * @param required
	 * @return {@link Map} contains key as {@link String} and value as {@link Schema}
	 */
	private static Map<String, Schema> toSchemaMap(Map<String, Property> properties, PGLogger logger, Set<String> required) {
		// Null or empty input gives null. The caller's required set is then left unchanged.
		if (properties == null || properties.isEmpty())
			return null;
		// A LinkedHashMap keeps the source map's iteration order for the converted properties.
		Map<String, Schema> result = new LinkedHashMap<>();
		properties.forEach((propertyKey, propertyValue) -> {
			// Entries whose key fails the isNotEmpty check, or whose value is null, are dropped.
			// They are neither converted nor added to required. For example, properties {id:
			// required, name: optional} with an empty required set give a map {id, name}, and
			// required becomes {id}.
			if (StringUtils.isNotEmpty(propertyKey) && propertyValue != null) {
				result.put(propertyKey, convertPropertyToSchema(propertyValue, logger));
				if(required != null && propertyValue.getRequired())//If the param required is not null, then check the required field in Property and set the field into required param
					required.add(propertyKey);
			}
		});
		return result;
	}

	/**
	 * This method converts {@link ArrayModel} to {@link ArraySchema}
	 * @param model
	 * @param logger 
	 * @return {@link ArraySchema}
	 */
	private static ArraySchema toArraySchema(ArrayModel model,PGLogger logger) {
		ArraySchema schema = new ArraySchema();
		// Array models convert their properties without collecting required names, so null is
		// passed for the required set.
		schema.setProperties(toSchemaMap(model.getProperties(), logger, null));
		schema.setDescription(model.getDescription());
		schema.setItems(convertPropertyToSchema(model.getItems(), logger));
		schema.setExample(CommonUtils.convertObjectToString(model.getExample()));
		schema.setMinItems(model.getMinItems());
		schema.setMaxItems(model.getMaxItems());
		toSchemaFromAbstractModel(model, schema);
		return schema;
	}

	/**
	 * This method converts {@link RefModel} to {@link Schema}
	 * @param model
	 * @param logger
	 * @return {@link Schema}
	 */
	private static Schema toRefSchema(RefModel model, PGLogger logger) {
		Schema schema = new Schema();
		// Only the simple reference name is used. For example, simpleRef "Pet" becomes
		// "#/components/schemas/Pet". A null simpleRef leaves $ref unset.
		String simpleRef = model.getSimpleRef();
		if (simpleRef != null)
			schema.set$ref("#/components/schemas/"+simpleRef); //the $ref is set with the reference object name with prepending #/components/schemas/
		schema.setDescription(model.getDescription());
		schema.setProperties(toSchemaMap(model.getProperties(), logger, null));
		schema.setExternalDocs(model.getExternalDocs());
		schema.setTitle(model.getTitle());
		schema.setExample(CommonUtils.convertObjectToString(model.getExample()));
		toSchemaFromAbstractModel(model,schema);
		return schema;
	}
	
	/**
	 * This method converts {@link RefProperty} to {@link Schema}
	 * @param property
	 * @return {@link Schema}
	 */
	private static Schema toRefSchema(RefProperty property) {
		Schema schema = new Schema();
		// When the property type is "ref", toSchemaFromAbstractProperty skips the type, so the
		// resulting schema carries $ref without a type.
		String simpleRef = property.getSimpleRef();
		if (simpleRef != null)
			schema.set$ref("#/components/schemas/"+simpleRef); //prefix the reference name with #/components/schemas/
		return toSchemaFromAbstractProperty(property,schema);
	}
	
	/**
	 * This method converts {@link Model} to {@link ObjectSchema}
	 * @param model
	 * @param logger
	 * @return {@link ObjectSchema}
	 */
	private static ObjectSchema toObjectSchema(Model model, PGLogger logger) {
		ObjectSchema schema = new ObjectSchema();
		schema.setType(model.getType());
		schema.setExample(CommonUtils.convertObjectToString(model.getExample()));
		schema.setVendorExtensions(model.getVendorExtensions());
		// Model-level fields come through the casts to ModelImpl, which is why this overload is
		// only called for ModelImpl instances.
		schema.setFormat(((ModelImpl)model).getFormat());
		schema.setXml(((ModelImpl)model).getXml());
		Object additionalProperties = ((ModelImpl)model).getAdditionalProperties();
		// additionalProperties may be a nested Property, which is converted to a schema, or a
		// Boolean flag. Any other value, including null, leaves it unset.
		if (additionalProperties instanceof Property)
			schema.setAdditionalProperties(convertPropertyToSchema((Property)additionalProperties, logger));
		else if (additionalProperties instanceof Boolean) {
			schema.setAdditionalPropertiesAsBoolean((Boolean) additionalProperties);
		}
		schema.setDefault(CommonUtils.convertObjectToString(((ModelImpl)model).getDefaultValue()));
		schema.setDescription(model.getDescription());
		// convertEnum turns a null or empty enum into null.
		schema.setEnum(convertEnum(((ModelImpl)model).getEnum()));
		schema.setMinimum(((ModelImpl)model).getMinimum());
		schema.setMaximum(((ModelImpl)model).getMaximum());
		schema.setName(((ModelImpl)model).getName());
		// A false uniqueItems becomes null, so only true is carried over to the schema.
		schema.setUniqueItems(((ModelImpl) model).getUniqueItems() ? Boolean.TRUE : null);
		schema.setExternalDocs(model.getExternalDocs());
		// Required names start from the model's own required list. toSchemaMap then adds every
		// property flagged required. The HashSet removes duplicates, so with required ["id"] and
		// properties id and name both flagged, the result is {id, name}, listed in hash order
		// rather than source order. An empty set is stored as null.
		List<String> existingRequired = ((ModelImpl) model).getRequired();
		Set<String> required = existingRequired == null ? new HashSet<>() :  new HashSet<>(existingRequired);
		schema.setProperties(toSchemaMap(model.getProperties(), logger, required));
		schema.setRequired(required.isEmpty() ? null : new ArrayList<>(required));
		toSchemaFromAbstractModel(model,schema);
		return schema;
	}
	
	/**
	 * This method converts {@link ObjectProperty} to {@link ObjectSchema}
	 * @param property
	 * @param logger
	 * @return {@link ObjectSchema}
	 */
	private static ObjectSchema toObjectSchema(ObjectProperty property, PGLogger logger) {
		ObjectSchema schema = new ObjectSchema();
		// Object properties have no required list of their own, so required comes only from the
		// flags on their child properties.
		Set<String> required = new HashSet<>();
		schema.setProperties(toSchemaMap(property.getProperties(), logger, required));
		schema.setRequired(required.isEmpty() ? null : new ArrayList<>(required));
		toSchemaFromAbstractProperty(property,schema);
		return schema;
	}
	
	/**
	 * This method converts {@link MapProperty} to {@link MapSchema}
	 * @param property
	 * @param logger 
	 * @return {@link MapSchema}
	 */
	private static MapSchema toMapSchema(MapProperty property, PGLogger logger) {
		MapSchema schema = new MapSchema();
		schema.setAdditionalProperties(convertPropertyToSchema(property.getAdditionalProperties(), logger)); //property.AdditionalProperties will return only one property even not a map
		toSchemaFromAbstractProperty(property,schema);
		return schema;
	}

	/**
	 * This method copies the common {@link Model} fields into a {@link Schema}
	 * @param model
	 * @param result 
	 */
	private static void toSchemaFromAbstractModel(Model model, Schema result) {
		// Copies the model fields common to every model type. Model-based builders call it as
		// their last step.
		result.setExternalDocs(model.getExternalDocs());
		result.setTitle(model.getTitle());
		result.setVendorExtensions(model.getVendorExtensions());
	}

	/**
	 * This method converts {@link AbstractProperty} to {@link Schema}
	 * @param property
	 * @param result 
	 * @return {@link Schema}
	 */
	private static Schema toSchemaFromAbstractProperty(Property property,Schema result) {
		// Returns the same result instance it was given, so callers such as the Boolean branch and
		// toRefSchema can return its value directly.
		result.setName(property.getName());
		String type = property.getType();
		if (!"ref".equals(type))	//'ref' is not a JSON type so don't set it
			result.setType(type);
		result.setFormat(property.getFormat());
		result.setExample(CommonUtils.convertObjectToString(property.getExample()));
		result.setXml(property.getXml());
		result.setDescription(property.getDescription());
		result.setTitle(property.getTitle());
		result.setReadOnly(property.isReadOnly());
		result.setVendorExtensions(property.getVendorExtensions());
		return result;
	}

	/**
	 * This method converts {@link AbstractNumericProperty} to {@link Schema}
	 * @param property
	 * @param result 
	 * @return {@link Schema}
	 */
	private static Schema toSchemaFromAbstractNumericProperty(AbstractNumericProperty property, Schema result) {
		// Copies the numeric bounds, exclusivity flags and multipleOf before the shared fields.
		// The same helper serves IntegerSchema and NumberSchema.
		result.setMinimum(property.getMinimum());
		result.setMaximum(property.getMaximum());
		result.setExclusiveMinimum(property.getExclusiveMinimum());
		result.setExclusiveMaximum(property.getExclusiveMaximum());
		result.setMultipleOf(property.getMultipleOf());
		toSchemaFromAbstractProperty(property,result);
		return result;
	}
	
	/**
	 * This method converts {@link List} contain values {@link String} to {@link List} contain values {@link Object}
	 * @param enums
	 * @return {@link List} contain values {@link Object}
	 */
	private static List<Object> convertEnum(List<String> enums) {
		List<Object> targetEnums = new ArrayList<>();
		if (enums == null || enums.isEmpty())
			return null;
		// Each string is copied unchanged, so the enum values stay strings inside a List<Object>.
		enums.forEach(eachEnum -> targetEnums.add(eachEnum));
		return targetEnums;
	}	

	/**
	 * This method converts {@link Property} to openapi {@link Header}
	 * @param value
	 * @param logger
	 * @return {@link Header}
	 */
	public static Header convertPropertyToHeader(Property value, PGLogger logger) {
		// value must not be null, because its description and required flag are read at once. A
		// null required value in the Property becomes the header's required flag as is.
		Header header = new Header();
		header.setDescription(value.getDescription());
		header.setRequired(value.getRequired());
		
		Schema schema = null;
		// Array headers keep only their converted item schema. Every other header becomes a plain
		// Schema with type, format and example, so constraints such as enum or minimum are not
		// carried into the header.
		if (value instanceof ArrayProperty) {
			Property items = ((ArrayProperty)value).getItems();
			schema = new ArraySchema().items(convertPropertyToSchema(items, logger));
		} else {
			schema = new Schema()
					.type(value.getType())
					.format(value.getFormat())
					.example(CommonUtils.convertObjectToString(value.getExample()));
		}
		
		header.setSchema(schema);
		
		return header;
	}
	
	public static Parameter convertToNewParameter(com.zallador.apigateway.api.model.rest.Parameter parameter,PGLogger logger) {
		if (parameter == null)
			return null;
		// The schema is built from the serializable-parameter fields. Location, name, flags and
		// vendor extensions are then copied one by one.
		Parameter destParam = new Parameter();
		//The provided openApiV2Parameter should only contain the fields declared in 'AbstractSerilizableParameter'
		// Therefore the cast to the super-type seems safe:
		AbstractSerializableParameter asParam = (AbstractSerializableParameter)parameter;
		Schema schema = convertAbstractSerializableParameterToSchema(asParam, logger);
		destParam.setVendorExtensions(asParam.getVendorExtensions());
		destParam.setIn(parameter.getIn());
		destParam.setName(parameter.getName());
		destParam.setRequired(parameter.getRequired());
		destParam.setDescription(parameter.getDescription());
		destParam.setAccess(parameter.getAccess());
		destParam.setAllowEmptyValue(parameter.isAllowEmptyValue());
		// deprecated, example and xpath are read through the OpenAPI Parameter type, so the object
		// passed in must be an instance of that type as well.
		destParam.setDeprecated(((Parameter)(Object)asParam).getDeprecated());
		destParam.setExtendedExample(((Parameter)(Object)asParam).getExample());
		destParam.setSchema(schema);
		destParam.setXpath(((Parameter)(Object)asParam).getXpath());

		return destParam;
	}
	
	public static AbstractSerializableParameter convertToOldParameter(Parameter openApiParameter, Components components) {
		if (openApiParameter == null)
			return null;
		// The parameter is first passed through resolveParameter with the components, and every
		// later read uses the returned object.
		Parameter parameter = openApiParameter.resolveParameter(components);
		Object result = null;
		// The location chooses the v2 subclass. Any other location, such as body or formData,
		// leaves result null.
		if("header".equals(parameter.getIn())) {
			result = new HeaderParameter();
		}
		else if("path".equals(parameter.getIn())) {
			result = new PathParameter();
		}
		else if("query".equals(parameter.getIn())) {
			result = new QueryParameter();
		}
		else if("cookie".equals(parameter.getIn())) {
			result = new CookieParameter();
		}
		convertSchemaToAbstractSerializableParameter((AbstractSerializableParameter)result,parameter.getSchema(),components);
		// Fields are copied only when one of the four locations matched. Otherwise null is
		// returned.
		if(result != null) {
			((AbstractSerializableParameter)result).setVendorExtensions(parameter.getVendorExtensions());
			((AbstractSerializableParameter)result).setIn(parameter.getIn());
			((AbstractSerializableParameter)result).setName(parameter.getName());
			((AbstractSerializableParameter)result).setRequired(parameter.getRequired());
			((AbstractSerializableParameter)result).setDescription(parameter.getDescription());
			((AbstractSerializableParameter)result).setAccess(parameter.getAccess());
			((AbstractSerializableParameter)result).setAllowEmptyValue(parameter.isAllowEmptyValue());
			((AbstractSerializableParameter)result).setExample(parameter.getExample());
			((Parameter)result).setXpath(parameter.getXpath());
		}
		return (AbstractSerializableParameter)result;
	}
	
	private static Schema convertAbstractSerializableParameterToSchema(AbstractSerializableParameter asParam, PGLogger logger) {
		// Starts as a plain Schema and switches to an ArraySchema only when the parameter has
		// items. Every later setter then applies to whichever object was chosen.
		Schema schema = new Schema();
		if(asParam.getItems() != null) {
			schema = new ArraySchema();
			((ArraySchema)schema).setItems(convertPropertyToSchema(asParam.getItems(), logger));
		}
		String type = asParam.getType();
		// The v2 "file" type has no OpenAPI 3 equivalent, so it becomes type "string" with format
		// "binary". For example, a form field of type file becomes string/binary, and its declared
		// format is ignored. Other types keep their own type and format.
		schema.setType("file".equals(type)?"string":type);
		schema.setFormat("file".equals(type)?"binary":asParam.getFormat());
		schema.setMinimum(asParam.getMinimum());
		schema.setMaximum(asParam.getMaximum());
		schema.setDefault(CommonUtils.convertObjectToString(asParam.getDefault()));
		schema.setExclusiveMaximum(asParam.isExclusiveMaximum());
		schema.setExclusiveMinimum(asParam.isExclusiveMinimum());
		schema.setExample(asParam.getExample());
		schema.setMaxItems(asParam.getMaxItems());
		schema.setMinItems(asParam.getMinItems());
		schema.setEnum(asParam.getEnum());
		schema.setMaxLength(asParam.getMaxLength());
		schema.setMinLength(asParam.getMinLength());
		schema.setUniqueItems(asParam.isUniqueItems());
		schema.setMultipleOf(asParam.getMultipleOf());
		schema.setPattern(asParam.getPattern());
		schema.setReadOnly(asParam.isReadOnly());
		schema.setDescription(asParam.getDescription());
		
		return schema;
	}
	
	/**
	 * parameters and requestBody must be non-null. Each form parameter becomes one named property
	 * of a single ObjectSchema, which is added to requestBody under contentType, so the caller's
	 * requestBody is modified in place.
	 */
	public static void convertToRequestBody(List<com.zallador.apigateway.api.model.rest.Parameter> parameters, 
			String contentType, RequestBody requestBody, PGLogger logger) {
		MediaType mediaType = new MediaType();
		ObjectSchema schema = new ObjectSchema();
		parameters.forEach(parameter -> {
			schema.addProperties(parameter.getName(), convertAbstractSerializableParameterToSchema((AbstractSerializableParameter)parameter, logger));
		});
		mediaType.setSchema(schema);
		requestBody.addContent(contentType, mediaType);
	}
	
	public static RequestBody convertBodyParameter(com.zallador.apigateway.api.model.rest.Parameter parameter, PGLogger logger, List<String> consumes) {
		if (parameter == null)
			return null;
		RequestBody requestBody = new RequestBody();
		requestBody.setDescription(parameter.getDescription());
		requestBody.setRequired(parameter.getRequired());
		// Each schema entry becomes a MediaType. The key "schema" stands for application/json, and
		// any other key is taken as a media type itself.
		Map<String, Model> schemas = ((BodyParameter)parameter).getSchema();
		if (schemas != null) {
			Set<String> actualConsumes = schemas.keySet();
			schemas.forEach((schemaKey, schemaValue) -> {
				MediaType mediaType = new MediaType();
				mediaType.setSchema(convertModelToSchema(schemaValue, logger));
				String consume = ("schema".equals(schemaKey)) ? "application/json" : schemaKey;
				// With no consumes list, each schema is stored under its own media type. With a
				// list, each consumed type receives the schema whose key matches it or, failing
				// that, every schema, as long as no schema is keyed by that type. For example,
				// {schema: M} with consumes [application/json, application/xml] puts M under both
				// types. {application/json: A, application/xml: X} with the same list puts A under
				// json and X under xml only.
				if (consumes == null || consumes.isEmpty()) {
					requestBody.addContent(consume, mediaType);
				} else {
					consumes.forEach(eachConsume -> {
						if (consume.equals(eachConsume) || !actualConsumes.contains(eachConsume)) {
							// One MediaType instance can be added under several keys. A later
							// setExample on one of those keys is then seen under all of them.
							requestBody.addContent(eachConsume, mediaType);
						}
					});
				}
			});
		}
		// Examples are keyed by media type. An example for a type without content creates a
		// MediaType holding only that example. An example for an existing type sets it on that
		// type's MediaType.
		Map<String, String> examples = ((BodyParameter)parameter).getExamples();
		if (examples != null) {
			Map<String, MediaType> content = requestBody.getContent();
			examples.forEach((name, value) -> {
				if (content == null || !content.containsKey(name))
					requestBody.addContent(name, new MediaType().example(CommonUtils.convertObjectToString(value)));
				else {
					MediaType mediaType = content.get(name);
					if (mediaType != null)
						mediaType.setExample(CommonUtils.convertObjectToString(value));
				}
			});
		}
		return requestBody;
	}
	
	public static Map<String, com.zallador.apigateway.api.model.rest.Parameter> convertToNewAPILevelParametersMap(
			Map<String, com.zallador.apigateway.api.model.rest.Parameter> parameters, PGLogger logger) {
		// Null or empty input gives null. If every entry is filtered out, the result is an empty
		// HashMap, which does not keep the source key order.
		if (parameters == null || parameters.isEmpty())
			return null;
		Map<String, com.zallador.apigateway.api.model.rest.Parameter> destParameters = new HashMap<>();
		for(Map.Entry<String, com.zallador.apigateway.api.model.rest.Parameter> parameterEntry : parameters.entrySet()) {
			com.zallador.apigateway.api.model.rest.Parameter parameter = parameterEntry.getValue();
			if (parameter == null)
				continue;
			String in = parameter.getIn();
			if (!("header".equals(in) || "query".equals(in) || "path".equals(in)))	//don't store body and formData parameter here
				continue;
			destParameters.put(parameterEntry.getKey(), convertToNewParameter(parameter, logger));
		}
		return destParameters;
	}
	
	public static List<com.zallador.apigateway.api.model.rest.Parameter> convertToNewParametersList(
			List<com.zallador.apigateway.api.model.rest.Parameter> parameters, PGLogger logger) {
		// Like the map version, but list order is kept. An input whose entries are all filtered
		// out gives an empty list, not null.
		if (parameters == null || parameters.isEmpty())
			return null;
		List<com.zallador.apigateway.api.model.rest.Parameter> destParameters = new ArrayList<>();
		for (com.zallador.apigateway.api.model.rest.Parameter parameter : parameters) {
			if (parameter == null)
				continue;
			String in = parameter.getIn();
			if (!("header".equals(in) || "query".equals(in) || "path".equals(in)))	//don't store body and formData parameter here
				continue;
			destParameters.add(convertToNewParameter(parameter, logger));
		}
		return destParameters;
	}
	
	public static List<com.zallador.apigateway.api.model.rest.Parameter> convertToOldParametersList(
			List<com.zallador.apigateway.api.model.rest.Parameter> parameters, Components components) {
		if (parameters == null || parameters.isEmpty())
			return null;
		List<com.zallador.apigateway.api.model.rest.Parameter> destParameters = new ArrayList<>();
		for (com.zallador.apigateway.api.model.rest.Parameter parameter : parameters) {
			if (parameter == null)
				continue;
			String in = parameter.getIn();
			// A parameter with a $ref is kept whatever its location, so it can be resolved against
			// the components in convertToOldParameter. Each kept parameter is cast to both
			// AbstractParameter and Parameter.
			if (!("header".equals(in) || "query".equals(in) || "path".equals(in)) && ((AbstractParameter)parameter).get$ref() == null)	//only store header, query, path and $ref parameters here
				continue;
			destParameters.add(convertToOldParameter((Parameter)parameter, components));
		}
		return destParameters;
	}
	
	public static RequestBody convertParametersToRequestBody(List<com.zallador.apigateway.api.model.rest.Parameter> parameters 
			, List<com.zallador.apigateway.api.model.rest.Parameter> resourceLevelParameters, PGLogger logger, List<String> consumes) {
		// Resource-level parameters are added ahead of operation-level ones, so both kinds feed
		// the same request body.
		List<com.zallador.apigateway.api.model.rest.Parameter> allParams = new ArrayList<>();
		if (resourceLevelParameters != null && !resourceLevelParameters.isEmpty())
			allParams.addAll(resourceLevelParameters);
		if (parameters != null && !parameters.isEmpty())
			allParams.addAll(parameters);

		if (allParams.isEmpty())
			return null;
		List<com.zallador.apigateway.api.model.rest.Parameter> formParameters = new ArrayList<>();
		String formContentType = "application/x-www-form-urlencoded";
		RequestBody requestBody = null;
		for (com.zallador.apigateway.api.model.rest.Parameter parameter : allParams) {
			if (parameter == null)
				continue;
			String in = parameter.getIn();
			// Form parameters are collected, and a single file-typed one switches the content type
			// from urlencoded to multipart. For example, fields name (string) and upload (file)
			// give a multipart/form-data ObjectSchema with two properties, upload being
			// string/binary.
			if ("formData".equals(in)) {
				formParameters.add(parameter);
				if ("file".equals(((AbstractSerializableParameter)parameter).getType()))
					formContentType = "multipart/form-data";
			} else if ("body".equals(in)) {
				// Each body parameter replaces requestBody, so when several are present, the last
				// one in allParams is the one converted.
				requestBody = convertBodyParameter(parameter, logger, consumes);
			}
		}
		// Form fields are added to the body parameter's RequestBody if there is one. Otherwise
		// they go into a new RequestBody marked required. With neither body nor form parameters,
		// null is returned.
		if (!formParameters.isEmpty()) {
			if (requestBody == null)
				requestBody = new RequestBody().required(true);
			convertToRequestBody(formParameters,formContentType,requestBody, logger);
		}
		return requestBody;
	}
	
	public static Map<String, Response> convertResponses(Map<String, Response> responses, PGLogger logger, List<String> produces) {
		Map<String, Response> componentResponses = new HashMap<>();
		// Null or empty input gives null. Null response values are skipped, so they are absent
		// from the result map.
		if (responses == null || responses.isEmpty())
			return null;
		responses.forEach((key, response) -> {
			if (response != null) {
				// Builds the content from the response's schema map, mapping media types against
				// produces the same way convertBodyParameter does against consumes.
				Response eachResponse = convertPropertyMapToContent(logger, produces, response);
				Map<String, Object> examples = response.getExamples();
				if (examples != null) {
					Map<String, MediaType> content = eachResponse.getContent();
					// Examples are merged like request-body examples: a media type without content
					// gets a new example-only MediaType, and an existing one gets its example set.
					examples.forEach((name, exampleValue) -> {
						if (content == null || !content.containsKey(name))
							eachResponse.addContent(name, new MediaType().example(CommonUtils.convertObjectToString(exampleValue)));
						else {
							MediaType mediaType = content.get(name);
							if (mediaType != null)
								mediaType.setExample(CommonUtils.convertObjectToString(exampleValue));
						}
					});
				}
				Map<String, Property> headers = response.getHeaders();
				if(headers != null) {
					for(Map.Entry<String, Property> header:headers.entrySet()) {
						Object value = header.getValue();
						if(value == null)
							continue;
						// Header values can arrive as a LinkedHashMap even though the map is typed
						// to hold Property. Jackson converts these to Property and ignores unknown
						// fields.
						Property property = (value instanceof LinkedHashMap)
								? 	new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).convertValue(value, Property.class)
								: ((Property)value); 
						// The header is stored under the property's own name when it has one.
						// Otherwise it is stored under the map key.
						eachResponse.addHeaderV3(
								property.getName()==null?header.getKey():property.getName(),
								convertPropertyToHeader(property, logger));
					}
				}			
				componentResponses.put(key, eachResponse);
			}
		});
		return componentResponses;
	}
	

	/**
	 * response must be non-null. Only the description and the schema-derived content are copied,
	 * so examples and headers are left to the caller.
	 */
	public static Response convertPropertyMapToContent(PGLogger logger, List<String> produces, Response response) {
		Response eachResponse = new Response();
		eachResponse.setDescription(response.getDescription());
		Map<String, Property> schemas = response.getSchema();
		if (schemas != null) {
			Set<String> actualProduces = schemas.keySet();
			schemas.forEach((schemaKey, schemaValue) -> {
				MediaType mediaType = new MediaType();
				mediaType.setSchema(convertPropertyToSchema(schemaValue, logger));
				// The key "schema" stands for application/json. With produces [application/json,
				// application/xml] and only a "schema" key, the same MediaType goes under both
				// types.
				String produce = ("schema".equals(schemaKey)) ? "application/json" : schemaKey;
				if (produces == null || produces.isEmpty()) {
					eachResponse.addContent(produce, mediaType);
				} else {
					produces.forEach(eachProduce -> {
						if (produce.equals(eachProduce) || !actualProduces.contains(eachProduce)) {
							eachResponse.addContent(eachProduce, mediaType);
						}
					});
				}
			});
		}
		return eachResponse;
	}
	
	public static Map<String, Response> convertFromNewResponses(Map<String, Response> responses, Components components) {
		Map<String, Response> componentResponses = new HashMap<>();
		if (responses == null || responses.isEmpty())
			return null;
		// Every response is converted with storeDefinitions set to true. A response that resolves
		// to nothing is stored with a null value, which the HashMap accepts.
		responses.forEach((key, response) -> {
			if (response != null) {
				componentResponses.put(key, convertFromNewResponse(response, components, true));
			}
		});
		return componentResponses;
	}

	public static Response convertFromNewResponse(Response newResponse, Components components, boolean storeDefinitions) {
		if(newResponse == null)
			return null;
		Response response = new Response();
		// The response is first resolved against the components. If that gives null, the whole
		// conversion returns null.
		ApiResponse resolvedResponse = newResponse.resolveApiResponse(components);
		if(resolvedResponse == null)
			return null;
		response.setDescription(resolvedResponse.getDescription());

		convertContentToResponse(resolvedResponse.getContent(), response, components, storeDefinitions);
		
		//headers
		Map<String, Header> headersV3 = resolvedResponse.getHeadersV3();
		if(headersV3 != null) {
			for(Map.Entry<String, Header> header:headersV3.entrySet()) {
				Header value = header.getValue();
				if(value == null)
					continue;
				// Each header is resolved before conversion and stored under its map key. Null
				// header values are skipped.
				value = value.resolveHeader(components);
				response.addHeader(header.getKey(), convertHeaderToProperty(header.getKey(), value, components, storeDefinitions));
			}
		}	
		
		return response;
	}
	private static Property convertHeaderToProperty(String name, Header header, Components components, boolean storeDefinitions) {
        logger.traceString("convertHeaderToProperty: header" + name); //$NON-NLS-1$
		if(header == null)
			return null;
		header = header.resolveHeader(components);
		if(header == null)
			return null;
		// This StringProperty is returned only by the early return below. Every other path
		// replaces it with the result of createPropertyInstance.
		AbstractProperty property = new StringProperty();
		String type = "string";
		String format = null;
		Schema schema = header.getSchema();
		if(schema != null) {
			schema = schema.resolveSchema(components);
			// If the header's schema cannot be resolved, the header falls back to a StringProperty
			// that carries only the header's own fields.
			if(schema == null) {
				convertHeaderToAbstractProperty(name, header, property);
				return property;
			}
			type = schema.getType();
			format = schema.getFormat();
	        logger.debugString("schema found type: " + type); //$NON-NLS-1$
		}
		// Without a schema, the header's content map is scanned instead. Every media type with a
		// schema overwrites schema, type and format, so the last such entry wins. For example,
		// content {text/plain: integer/int32} gives type "integer" and format "int32". With
		// neither schema nor content, type stays "string" and schema stays null.
		if(schema == null) {
			Map<String, MediaType> content = header.getContent();
			if(content != null) {
		        logger.traceString("content found found for header instead of schema"); //$NON-NLS-1$
				for(Map.Entry<String, MediaType> myContent : content.entrySet()) {
					MediaType mediaType = myContent.getValue();
					if(mediaType.getSchema() == null)
						continue;
					schema = mediaType.getSchema();
					type = schema.getType();
					format = schema.getFormat();
                    logger.traceString("content key: " + myContent.getKey() + " schema type: " + type + " schema format: " + format); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				
			}
		}
		property = createPropertyInstance(components, type, format, schema, storeDefinitions, new ArrayList<>());
		// Header fields are copied after the property is built, so the header's description,
		// example and name replace any that came from the schema.
		convertHeaderToAbstractProperty(name,header,property);
		return property;
	}
	
	private static void convertHeaderToAbstractProperty(String name, Header header, AbstractProperty property) {
		property.setDescription(header.getDescription());
		Boolean required = header.getRequired();
		// A missing required flag is treated as false. The name comes from the caller, which
		// passes the header's map key.
		property.setRequired(required == null ? false : required);
		property.setExample(header.getExample());
		property.setName(name);
	}
}
