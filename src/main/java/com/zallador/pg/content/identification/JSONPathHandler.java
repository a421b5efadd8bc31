/*
 * Identifies and rewrites JSON payloads by JSONPath, using the identifier's expression unchanged
 * as the path. evaluate reports whether the path selects anything. The two value getters render
 * the selection as a trimmed string. set writes a new value at the path and returns the resulting
 * JSON text.
 */
package com.zallador.pg.content.identification;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.internal.JsonContext;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.mediators.PayloadIdentifier;

import net.minidev.json.JSONArray;

public class JSONPathHandler implements IPayloadIdentificationHandler<String> {

    public static final String BEAN_NAME = "jsonPathHandler";

    public JSONPathHandler() {
    }

    @Override
    public boolean evaluate(IContent content, String input) {
        try {
            Object read = JsonPath.read(content.getAsString(), input, new Predicate[0]);
            if(read != null){
                // An empty array, which a filter or wildcard that selects nothing returns, counts
                // as no match. Any other non-null result counts as a match, including false or 0.
                if(read instanceof JSONArray){
                    if(!((JSONArray) read).isEmpty()){
                        return true;
                    }else{
                        return false;
                    }
                }else {
                    return true;
                }
            }
        }catch (Exception e){
            // an unreadable payload or path counts as no match
        }
        return false;
    }

    @Override
    public String getMatchingValueFromInput(IContent content, String input, boolean isFault,
            Object inputPayload ) throws Exception {
        // The raw input payload is cast to String, so a payload of any other type throws
        // ClassCastException.
        return getValueFromJSONPath((String)inputPayload, input);
    }

    @Override
    public String getMatchingValue(IContent content, String input, boolean isFault) throws Exception {
        return getValueFromJSONPath(content.getAsString(), input);
    }

    /**
     * Unlike evaluate, parse and path errors propagate to the caller here. Null and an empty array
     * both give "". A non-empty array gives its JSON text, such as ["a","b"]. A string gives
     * itself, and other values give String.valueOf, so 42 becomes "42". Every non-empty result
     * passes through getTrimmedValue.
     */
    private String getValueFromJSONPath(String content, String input) {

        String valueByJSONPath;
        Object readValue = JsonPath.read(content, input, new Predicate[0]);
        if(readValue == null){
            return "";
        }

        if(readValue instanceof JSONArray){
            JSONArray readValueAsArray = (JSONArray) readValue;
            if(readValueAsArray.isEmpty()){
                valueByJSONPath = "";
            }else{
                valueByJSONPath = readValueAsArray.toJSONString();
                valueByJSONPath = getTrimmedValue(valueByJSONPath);
            }
        }
        else if(readValue instanceof String){
            valueByJSONPath = (String)readValue;
            valueByJSONPath = getTrimmedValue(valueByJSONPath);
        }
        else{
            valueByJSONPath = String.valueOf(readValue);
            valueByJSONPath = getTrimmedValue(valueByJSONPath);
        }
        return valueByJSONPath;
    }

    @Override
    public String prepareInput(PayloadIdentifier identifier) {
        return identifier.getExpression();
    }

    @Override
    public String getSupportedIdentifierTypes() {
        return PayloadIdentifierTypes.JSONPATH.toString();
    }

    @Override
    public String set(PayloadIdentifier identifier, String content, String newValue) {
        // Parses the whole content, replaces what the expression selects with newValue, and
        // serialises the full document again.
        JsonContext context = new JsonContext();
        context.parse(content);
        context.set(identifier.getExpression(), newValue, new Predicate[0]);
        return context.jsonString();
    }
}
