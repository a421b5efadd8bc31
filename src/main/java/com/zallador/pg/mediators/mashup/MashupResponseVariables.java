/*
 * Extends the variable resolver so that expressions of the form ${response[step]...} read from or
 * write to the response of an earlier mashup step instead of the current message. Step responses
 * are looked up by name in the mashup.response.variables map on the message context. Each lookup
 * goes through MashupVariableParts, which splits a match into the full template, the step name and
 * the dot-separated path. Expressions without the response prefix, and keys with no match, go to
 * the inherited behaviour unchanged.
 */
package com.zallador.pg.mediators.mashup;

import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.rest.RestMessageContext;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;

public class MashupResponseVariables extends Variables {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
        MashupResponseVariables.class, ILoggerProvider.LoggingFacility.ROUTING);
    static ILogger logger = LOG_RES.logger();


    /**
     * Group 1 is the step name inside the brackets and group 2 the rest up to the first closing
     * brace; both groups are lazy, so each ${...} is matched on its own. Example:
     * ${response[getUser].payload.name} gives getUser and .payload.name.
     */
    protected final static String RESPONSE_VARIABLE_REGEX = "\\$\\{response\\[(.*?)\\](.*?)}";
    protected final Pattern response_pattern = Pattern.compile(RESPONSE_VARIABLE_REGEX);
    private static final String RESPONSE_MASHUP_VARIABLE = "response[";

    public MashupResponseVariables(MessageContextReader mcReader, Map<String, String> nsMap, MessageContext synCtx)
            throws Exception {
        super(mcReader, nsMap, synCtx);
    }

    public MashupResponseVariables(Map<String, String> nsMap, MessageContext synCtx) {
        super(nsMap, synCtx);
    }

    public MashupResponseVariables(MessageContext synCtx) {
        super(synCtx);
    }

    @Override
    public String getValue(String key) {
        // The inherited pattern finds each placeholder, and its first group decides whether the
        // response branch or the ordinary replacement runs.
        Matcher m = pattern.matcher(key);
        while (m.find()) {
            String expression = m.group(1);
            if (expression.startsWith(RESPONSE_MASHUP_VARIABLE)) {
                // Rescans the whole key, so several response expressions in one key are each
                // resolved against their own step; both matchers keep scanning the original string
                // even though key is reassigned.
                Matcher responseMatcher = response_pattern.matcher(key);
                while (responseMatcher.find()) {
                    MashupVariableParts mashupVariableParts = new MashupVariableParts(responseMatcher).invoke();
                    RestMessageContext context = mashupVariableParts.getContext();
                    if (context != null) {
                        try {
                            Variables variables;
                            // A fresh resolver is bound to the step's RestMessageContext, so the
                            // replacement reads from that step's response rather than the current
                            // message.
                            variables = new Variables(new MessageContextRestReader("responseProcessing", context), null,
                                    context);
                            key = variables.doReplacement(mashupVariableParts.getParts(), key,
                                    mashupVariableParts.getTemplate(), responseMatcher.group(2));
                        } catch (Exception e) {
                            logger.errorString("Error while replacing variable:" + key + " Reason:" + e.getMessage());
                        }
                    } else {
                        logger.errorString("Error find the step for key -" + key);
                    }
                }
            } else {
                // Example: the expression a.b.c.d splits into a, b and c.d, because the limit of 3
                // keeps any further dots in the last part.
                String[] parts = expression.split("\\.", 3);
                String template = "${" + expression + "}";
                key = super.doReplacement(parts, key, template, expression);

            }
        }
        return key;
    }

    @Override
    public void setValue(String key, String value) {
        // Only the first response expression in the key is used for writing; a key without one
        // falls through to ordinary assignment.
        Matcher m = response_pattern.matcher(key);
        if (m.find()) {
            MashupVariableParts mashupVariableParts = new MashupVariableParts(m).invoke();
            RestMessageContext context = mashupVariableParts.getContext();
            if (context != null) {
                try {
                    replaceValues(mashupVariableParts.getTemplate() + "." + m.group(2), value, mashupVariableParts.getParts(), context);
                } catch (Exception e) {
                    logger.errorString("Error while replacing variable:" + key + " Reason:" + e.getMessage());
                }
            } else {
                logger.errorString("Not able to find the step for key -" + key);
            }
        } else {
            super.setValue(key, value);
        }
    }

    /**
     * Sets the status code; a response variable takes the status code of the referenced step's response.
     *
     * @param statusCode the status code to set
     */
    @Override
    public void setStatusCode(String statusCode) {
        // Any path after the step name is ignored: ${response[step].x} sets the current status to
        // that step's numeric response code, so 404 becomes "404".
        Matcher m = response_pattern.matcher(statusCode);
        if (m.find()) {
            MashupVariableParts mashupVariableParts = new MashupVariableParts(m).invoke();
            RestMessageContext context = mashupVariableParts.getContext();
            if (context != null) {
                try {
                    Integer responseCode = context.getResponseCode();
                    if (responseCode != null) {
                        super.setStatusCode(responseCode.toString());
                    } else {
                        logger.errorString("Not able to get the status code from response. Step name - " + mashupVariableParts.getStepname());
                    }
                } catch (Exception e) {
                    logger.errorString("Error while replacing variable:" + statusCode + " Reason:" + e.getMessage());
                }
            } else {
                logger.errorString("Not able to find the step to get status code for keu-" + statusCode);
            }
        } else {
            super.setStatusCode(statusCode);
        }
    }

    /**
     * Sets the status message after resolving the variables in it.
     *
     * @param statusMessage the status message to set
     */
    @Override
    public void setStatusMessage(String statusMessage) {
        // The message is resolved through getValue, so both response expressions and ordinary
        // variables are replaced before it is stored.
        String responseMessage = getValue(statusMessage);
        super.setStatusMessage(responseMessage);
    }

    /**
     * Returns null both when no step responses have been stored yet and when no step of that name
     * exists; getValue, setValue and setStatusCode log an error in that case.
     */
    private RestMessageContext getMessageCtxForStep(String stepName) {
        Map<String, RestMessageContext> property = (Map<String, RestMessageContext>) this.context.getProperty("mashup.response.variables");
        if (property != null) {
            return property.get(stepName);
        }
        return null;
    }

    /**
     * Parses one response match; invoke must be called before the getters, which otherwise return
     * null. Example: ${response[s1].body.id} gives stepname s1, parts "", body and id (the leading
     * dot yields an empty first part), and the context stored for s1.
     */
    private class MashupVariableParts {
        private Matcher m;
        private String template;
        private String[] parts;
        private RestMessageContext context;
        private String stepname;

        public MashupVariableParts(Matcher m) {
            this.m = m;
        }

        public String getTemplate() {
            return template;
        }

        public String[] getParts() {
            return parts;
        }

        public String getStepname() {
            return stepname;
        }


        public RestMessageContext getContext() {
            return context;
        }

        public MashupVariableParts invoke() {
            template = m.group(0);
            stepname = m.group(1);
            String partsGroup = m.group(2);
            parts = partsGroup.split("\\.");
            context = getMessageCtxForStep(stepname);
            return this;
        }
    }

    @Override
    public MessageContext getMessageContext(String variable) {
        // A matching response variable returns the step's context, or null when the step is
        // unknown, without falling back to the current message context.
        Matcher m = response_pattern.matcher(variable);
        if (m.find()) {
            MashupVariableParts mashupVariableParts = new MashupVariableParts(m).invoke();
            return mashupVariableParts.getContext();
        }
        return super.getMessageContext(variable);
    }
}
