/*
 * Checks one OpenAPI parameter value against its schema, as the shared step behind the concrete
 * parameter validators. The schema is resolved against the message's components, and a string-held
 * GatewaySchema is parsed into a Schema. The result is round-tripped to a Jackson tree and loaded
 * into a Draft v4 JSON schema. The raw value is then shaped into a JSON node: style splitting for
 * arrays, and unwrapping of one-element lists for scalars, with query and path values decoded
 * first. A failed report throws BadAPISpecException, while a ProcessingException is only logged.
 */
package com.zallador.pg.mediators.reqrespval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.github.fge.jsonschema.cfg.ValidationConfiguration;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.format.draftv3.DateAttribute;
import com.github.fge.jsonschema.library.DraftV4Library;
import com.github.fge.jsonschema.library.Library;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.zallador.apigateway.api.model.rest.PathParameter;
import com.zallador.apigateway.api.model.rest.QueryParameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.EncodingUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * Validates parameters defined in the swagger spec. This class holds common code for all parameter validators.
 *
 */
public abstract class AbstractParamsValidator implements IAPISpecValidator {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(AbstractParamsValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    /**
     * Built once in the static block and shared by all validators. It uses the Draft v4 library
     * extended with the draft v3 "date" format attribute, registered as the default library.
     */
    private static final JsonSchemaFactory factory;

    static {
        final Library library = DraftV4Library.get().thaw().addFormatAttribute("date", DateAttribute.getInstance())
                .freeze();
        final ValidationConfiguration cfg = ValidationConfiguration.newBuilder()
                .setDefaultLibrary("http://some.site/myschema#", library).freeze();

        factory = JsonSchemaFactory.newBuilder().setValidationConfiguration(cfg).freeze();
    }

    /**
     * Returns without validating when there is no schema, when resolution yields nothing, when the
     * JSON schema cannot be built, or when the value maps to a NullNode. Only a failed report
     * rejects the request.
     */
    protected void validate(final Parameter parameter, final Object value, MessageContext synMsgContext) {
        // No schema defined, nothing to validate
        Schema schema = parameter.getSchema();
        if (schema == null) {
            return;
        }

        // References are resolved against the components stored for this message, so a referenced
        // schema is checked by its target definition.
        schema = schema.resolveSchema(BaseUtils.getComponents(synMsgContext));
        if (schema == null) {
            return;
        }

        if (schema instanceof GatewaySchema) {
            schema = BaseCommonUtils.convertStringToSchema(((GatewaySchema) schema).getSchema(), null);
        }
        // Sets the name on the resolved schema; getValueJsonNode uses schema.getName() in its
        // array-mismatch message.
        schema.setName(parameter.getName());

        // Null here means the schema could not be serialized or loaded; that was already logged,
        // so validation is skipped.
        final JsonSchema jsonSchema = getJsonSchema(schema);
        if (jsonSchema == null) {
            return;
        }

        final JsonNode valueNode = getValueJsonNode(schema, value, parameter);
        if (valueNode instanceof NullNode) {
            // No value node defined, nothing to validate
            return;
        }

        try {
            final ProcessingReport report = jsonSchema.validate(valueNode);
            if (!report.isSuccess()) {
                final String details = BaseUtils.getConsolidatedMessage(report, LOG_RES.logger());
                final String localizedMessage = LOG_RES.getLocalizedMessage("0103.0078",
                        new String[]{parameter.getIn(), parameter.getName(), details});
                throw new BadAPISpecException(localizedMessage);
            }
        } catch (final ProcessingException e) {
            LOG_RES.logger().errorStackTrace("Error on validating Swagger/Open API definition for parameter "
                    + parameter.getName(), e);
        }
    }

    /**
     * Exact, case-sensitive name match; an empty list gives false.
     */
    boolean containsParamKey(final String paramKey, final List<Parameter> parameters) {
        for (final Parameter parameter : parameters) {
            if (parameter.getName().equals(paramKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes the Schema model to JSON text with Jackson and parses it back into a JsonNode,
     * the form the factory accepts.
     */
    private JsonSchema getJsonSchema(final Schema schema) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final String schemaValue = mapper.writeValueAsString(schema);
            final JsonNode schemaNode = mapper.readTree(schemaValue);
            return factory.getJsonSchema(schemaNode);
        } catch (final IOException | ProcessingException e) {
            LOG_RES.logger().errorStackTrace("Error on parsing/retrieving Json schema", e);
            return null;
        }
    }

    /**
     * Get corresponding json value node that will be validated
     *
     * @param schema  parsed Swagger/Open API schema object
     * @param value   parameter value
     * @param parameter original Parameter
     * @return json node that will be validated
     */
    private JsonNode getValueJsonNode(final Schema schema, final Object value,final Parameter parameter) {
        JsonNode valueNode;
        final String in = parameter.getIn();

        // Array schemas need a list of strings. A raw String is split according to the parameter's
        // style and explode flag, and a List is used as it is.
        if (schema instanceof ArraySchema) {             // Array Type
            List<String> vals;
            try {
                if(value instanceof String) {
                    Parameter.StyleEnum parameterStyle = parameter.getStyle();
                    // OpenAPI defaults: path and header parameters use SIMPLE, and query and
                    // cookie parameters use FORM.
                    if (parameterStyle == null) { //set default values when style is not present
                        if("path".equals(in) || "header".equals(in)) {
                            parameterStyle = Parameter.StyleEnum.SIMPLE;
                        } else {//query and cookie
                            parameterStyle = Parameter.StyleEnum.FORM;
                        }
                    }
                    vals = parameterStyle.getValues((String) value, parameter.getExplode());
                } else {
                    vals = (List<String>) value;
                }
            } catch (ClassCastException e) { //Convert String value to List
                final String val = (String) value;
                vals = Collections.singletonList(val);
            }

            // Each element is checked against the items type; when items is absent, the type list
            // passed on is empty.
            final Schema arrayElements = ((ArraySchema) schema).getItems();
            final List<String> arrayElementTypes = (arrayElements != null) ? Collections.singletonList(arrayElements.getType()) : Collections.emptyList();
            valueNode = getJsonNodeForArraySchema(arrayElementTypes, parameter, vals);
        } else {
            // Scalar schemas need one string. A List value with more than one element is rejected
            // as an array where a primitive was expected, and a single element is unwrapped.
            String val;
            try {
                val = (String) value;
            } catch (ClassCastException e) { //Convert List to String value
                final List<String> vals = (List<String>) value;
                if (vals.size() > 1) {
                    final String details = "instance type (array) does not match any allowed primitive type (allowed: [" + schema.getType() + "]) for parameter " + schema.getName();
                    final String localizedMessage = LOG_RES.getLocalizedMessage("0103.0078",
                            new String[]{in, parameter.getName(), details});
                    throw new BadAPISpecException(localizedMessage);
                }
                val = vals.get(0);
            }
            valueNode = getJsonNodeForNormalSchema(schema.getType(), parameter, val);
        }

        return valueNode;
    }

    /**
     * Get corresponding json value node for a non array primitive type
     *
     * @param type      Json type
     * @param parameter original parameter object
     * @param val       parameter value
     * @return Single Json value node
     */
    private JsonNode getJsonNodeForNormalSchema(final String type, final Parameter parameter,
                                                String val) {
        JsonNode valueNode;
        // Only query and path values are decoded before conversion; header and cookie values are
        // converted as received.
        if ((parameter instanceof QueryParameter) || (parameter instanceof PathParameter)) {
            String decodedVal = EncodingUtils.decodeData(val, Collections.emptyList());
            LOG_RES.logger().debugString(()->"Decoded parameter : " + decodedVal );
            val = decodedVal;
        }
        // BaseUtils.getValueNode builds the typed node. A NullNode result makes validate skip the
        // check.
        valueNode = BaseUtils.getValueNode(type, val);
        return valueNode;
    }

    /**
     * Get corresponding json value node for an array type parameter
     *
     * @param type      Json type of each array
     * @param parameter original parameter object
     * @param vals      List of parameter values
     * @return Array Json Node
     */
    private JsonNode getJsonNodeForArraySchema(final List<String> type,
                                               final Parameter parameter,
                                               List<String> vals) {
        JsonNode valueNode;
        // Splitting by style has already happened in getValueJsonNode, so each element is decoded
        // separately after the split.
        if ((parameter instanceof QueryParameter) || (parameter instanceof PathParameter)) {
            List<String> decodedList = new ArrayList<>();
            for (String val : vals) {
                String decodedVal = EncodingUtils.decodeData(val, Collections.emptyList());
                LOG_RES.logger().debugString(()->"Decoded parameter : " + decodedVal );
                decodedList.add(decodedVal);
            }
            vals = decodedList;
        }
        valueNode = BaseUtils.getArrayNode(type, vals);
        return valueNode;
    }
}
