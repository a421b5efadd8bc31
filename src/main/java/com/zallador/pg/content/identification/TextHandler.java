/*
 * Identifies text payloads by regular expression, using the identifier's expression directly as
 * the pattern. evaluate reports whether the pattern occurs anywhere in the content, and
 * getMatchingValue returns the first matching substring. handle reuses evaluate to check a message
 * against a pattern taken from the message context.
 */
package com.zallador.pg.content.identification;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.mediators.PayloadIdentifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;

public class TextHandler implements IPayloadIdentificationHandler<String> {

    public static final String BEAN_NAME = "textHandler";

    public TextHandler() {
    }


    @Override
    public boolean evaluate(IContent iContent, String input ) {
        // The pattern is compiled on every call, and a malformed pattern throws
        // PatternSyntaxException. find searches the whole text, so "\d+" matches "id=42".
        Pattern p = Pattern.compile(input );
        Matcher m = p.matcher(iContent.getAsString() );
        return m.find();
    }

    @Override
    public String getMatchingValue(IContent iContent, String input, boolean isFault) throws Exception {
        Pattern p = Pattern.compile(input );
        Matcher m = p.matcher(iContent.getAsString() );
        if(!m.find() ){
            return null;
        }
        // For the pattern "\d+" and the content "id=42", this returns "42". No match returns null,
        // not "".
        return m.group(0);
    }

    @Override
    public String prepareInput(PayloadIdentifier identifier) {
        return identifier.getExpression();
    }

    @Override
    public String getSupportedIdentifierTypes() {
        return PayloadIdentifierTypes.REGEX.toString();
    }


    @Override
    public void handle(MessageContext messageContext, IContent content) {
        // Missing or stream-parsed content is skipped without any check.
        if(content == null || content.getContent() == null || ParserTypes.STREAM == content.getParserType()){
            return;
        }

        // The currentSchema property must hold a String. If it is absent, Pattern.compile receives
        // null and throws NullPointerException.
        String schemaString = (String) messageContext.getProperty("currentSchema");

        boolean evaluate = evaluate(content, schemaString);
        if(!evaluate){
            throw new RuntimeException("Schema validation failed");
        }
    }

}
