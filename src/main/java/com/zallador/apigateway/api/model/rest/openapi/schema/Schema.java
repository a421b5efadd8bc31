/*
 * Models an OpenAPI 3 schema whose default and enum values have the type parameter T. Jackson
 * reads the existing "type" property to pick the class: "array" gives ArraySchema, "object" gives
 * ObjectSchema, and any other or missing type gives a plain Schema. Because visible=true, the type
 * is also kept on the built object. Subclasses fix type and format in their constructors and
 * override cast, which setDefault runs so that a default given as text arrives as T. resolveSchema
 * follows a "#/components/schemas/" reference into Components, and NON_NULL leaves unset fields
 * out of the JSON written.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema in the OpenAPI 3 form, typed by the values of its default and enum. Read from JSON by
 * its "type": "array" and "object" have their own classes, anything else is a plain schema.
 *
 * @param <T> the type of the schema's values
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
		defaultImpl = Schema.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = ArraySchema.class, name = "array"),
		@JsonSubTypes.Type(value = ObjectSchema.class, name = "object") })
public class Schema<T> {

	private String name;
	// This is also the Jackson type key, so changing it on a schema that is then written and read
	// again can change which class comes back.
	private String type;
	private String format;
	private String title;
	private String description;
	private String $ref;
	private Object example;
	private Object xml;
	private Object externalDocs;
	private Boolean readOnly;
	// Numeric bounds are BigDecimal, with separate Boolean flags for whether minimum and maximum
	// are exclusive.
	private BigDecimal minimum;
	private BigDecimal maximum;
	private Boolean exclusiveMinimum;
	private Boolean exclusiveMaximum;
	private BigDecimal multipleOf;
	private Integer minLength;
	private Integer maxLength;
	private String pattern;
	private Integer minItems;
	private Integer maxItems;
	private Boolean uniqueItems;
	// setEnum stores the list as given without running cast, so its elements are not converted the
	// way the default is.
	private List<T> _enum;
	private List<String> required;
	private Map<String, Schema> properties;
	// The schema form and the Boolean form of additionalProperties are separate fields, and
	// nothing in this class keeps them in step.
	private Schema additionalProperties;
	private Boolean additionalPropertiesAsBoolean;
	private Map<String, Object> vendorExtensions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	public Object getXml() {
		return xml;
	}

	public void setXml(Object xml) {
		this.xml = xml;
	}

	public Object getExternalDocs() {
		return externalDocs;
	}

	public void setExternalDocs(Object externalDocs) {
		this.externalDocs = externalDocs;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public Boolean getExclusiveMinimum() {
		return exclusiveMinimum;
	}

	public void setExclusiveMinimum(Boolean exclusiveMinimum) {
		this.exclusiveMinimum = exclusiveMinimum;
	}

	public Boolean getExclusiveMaximum() {
		return exclusiveMaximum;
	}

	public void setExclusiveMaximum(Boolean exclusiveMaximum) {
		this.exclusiveMaximum = exclusiveMaximum;
	}

	public BigDecimal getMultipleOf() {
		return multipleOf;
	}

	public void setMultipleOf(BigDecimal multipleOf) {
		this.multipleOf = multipleOf;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Integer getMinItems() {
		return minItems;
	}

	public void setMinItems(Integer minItems) {
		this.minItems = minItems;
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	public Boolean getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(Boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public List<T> getEnum() {
		return _enum;
	}

	public void setEnum(List<T> _enum) {
		this._enum = _enum;
	}

	public List<String> getRequired() {
		return required;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public Map<String, Schema> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Schema> properties) {
		this.properties = properties;
	}

	public Schema getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Schema additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public Boolean getAdditionalPropertiesAsBoolean() {
		return additionalPropertiesAsBoolean;
	}

	public void setAdditionalPropertiesAsBoolean(Boolean additionalPropertiesAsBoolean) {
		this.additionalPropertiesAsBoolean = additionalPropertiesAsBoolean;
	}

	public Map<String, Object> getVendorExtensions() {
		return vendorExtensions;
	}

	public void setVendorExtensions(Map<String, Object> vendorExtensions) {
		this.vendorExtensions = vendorExtensions;
	}

	// Typed T and written only through setDefault, so it holds whatever cast returned.
	private T _default;

	public T getDefault() {
		return _default;
	}

	// Accepts any object so the subclass's cast can convert it; for example, IntegerSchema turns
	// "7" into Long 7, and NumberSchema turns "2.5" into BigDecimal 2.5.
	public void setDefault(Object _default) {
		this._default = cast(_default);
	}

	/**
	 * Turns a value given as text (or as any object) into the schema's value type.
	 */
	@SuppressWarnings("unchecked")
	protected T cast(Object value) {
		// The base version stores the value unchanged. The generic cast is unchecked, so a value
		// of another type is only noticed where a caller uses it as T.
		return (T) value;
	}

	// Returns the object as Schema<T>, so chaining on a subclass loses its type: new
	// ArraySchema().type("array") yields a Schema<Object>, not an ArraySchema.
	public Schema<T> type(String type) {
		this.type = type;
		return this;
	}

	public Schema<T> format(String format) {
		this.format = format;
		return this;
	}

	public Schema<T> example(Object example) {
		this.example = example;
		return this;
	}

	// Creates the LinkedHashMap on first use so properties keep insertion order; adding an
	// existing key replaces its schema.
	public void addProperties(String key, Schema property) {
		if (properties == null) {
			properties = new LinkedHashMap<>();
		}
		properties.put(key, property);
	}

	/**
	 * This schema, or the component schema it points at ("#/components/schemas/Name"); null when
	 * the reference does not resolve.
	 */
	public Schema resolveSchema(Components components) {
		// A null or empty reference means this schema is the definition itself.
		if ($ref == null || $ref.isEmpty()) {
			return this;
		}
		// Yields null for a reference outside component schemas, e.g. "#/definitions/Pet", or when
		// components or its schemas map is absent.
		if (!$ref.startsWith("#/components/schemas/") || components == null || components.getSchemas() == null) {
			return null;
		}
		// Strips the prefix, so "#/components/schemas/Pet" looks up "Pet". An unknown name gives
		// null, and a found schema that itself has a $ref is returned without following it.
		return components.getSchemas().get($ref.substring("#/components/schemas/".length()));
	}
}
