/*
 * Validates the "${...}" variable expressions used in transformation conditions and custom
 * variables. validateRHS and validateLHS find each ${...} occurrence and split its content on dots
 * into stage, variable name and remainder. They reject unknown names and missing sub-keys, and
 * validateRHS also checks payload expression types and compiles XPath queries.
 * validateVariableCondition runs validateRHS, checks the operator, and then applies value checks
 * specific to ${date}, ${time}, ${inboundIP} and ${response.statusCode}. Every failure throws a
 * RuntimeException whose text comes from a localized message key.
 */
package com.zallador.pg.common;

import com.zallador.apigateway.api.model.policy.scope.TransformationConditionOperator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;

public final class VariableUtils {
    /**
     * Logging resources in the payload-processing facility; getLocalizedMessage turns the message
     * keys used below into exception texts.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(VariableUtils.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    private static final ILogger logger = LOG_RES.logger();

    /**
     * The reluctant "(.*?)" stops each match at the first closing brace, so "${a}x${b}" yields two
     * matches, "a" and "b".
     */
    private static final String VARIABLE_REGEX = "\\$\\{(.*?)\\}";

    private static final Pattern pattern = Pattern.compile(VARIABLE_REGEX);

    /**
     * Matches a step-indexed stage such as "response[2]"; getStage uses it to strip the bracketed
     * part.
     */
    private static final String STEP_VARIABLE_REGEX = "response\\[(.*?)\\]";

    private static final Pattern stepPattern = Pattern.compile(STEP_VARIABLE_REGEX);

    /**
     * A regex escaping a literal dot, meant for String.split; as a plain string it is not a dot.
     */
    public static final String SEPERATOR = "\\.";

    /**
     * Stage names accepted as the first dotted part of a variable, after any bracketed step index
     * is removed.
     */
    private static final List<String> stages = Arrays.asList("request", "response", "jms");

    public static final String NOT_VALID_SYNTAX_MSG_KEY = "0004.0074";

    public static final String NOT_VALID_PARAM_TYPE_MSG_KEY = "0004.0073";

    public static final String VAR_DATE_SYTNAX = "${date}";

    public static final String VAR_TIME_SYTNAX = "${time}";

    public static final String VAR_INBOUND_IP_SYTNAX = "${inboundIP}";

    public static final String VAR_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Appears only in error messages; validateTimeInput checks the hour and minute ranges itself
     * instead of parsing with this pattern.
     */
    public static final String VAR_TIME_FORMAT = "HH:mm";

    public static final String VAR_RESPONSE_STATUS_CODE_SYNTAX = "${response.statusCode}";

    private VariableUtils() {
    }

    /**
     * This function checks only right hand side variables syntax.
     * 
     * @param variable
     * @throws RuntimeException
     */
    public static void validateRHS(final String variable) throws RuntimeException {

        // Only text inside ${...} is examined; a string with no ${...} at all passes without
        // error.
        final Matcher m = pattern.matcher(variable);
        while (m.find()) {

            // The limit of 3 keeps everything after the second dot in parts[2], so
            // "request.headers.X.Y" gives "request", "headers" and "X.Y".
            final String[] parts = m.group(1).split(SEPERATOR, 3);
            // Expressions whose first part is not a known stage, such as "${date}" or custom
            // variables, get no further checks in this method.
            if (stages.contains(getStage(parts[0]))) {
                // Rejects a bare stage such as "${request}" and an unknown name such as
                // "${request.body}"; these names are case-sensitive.
                if (parts.length < 2 || !isValidEnum(VariableNames.class, parts[1])) {
                    throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_PARAM_TYPE_MSG_KEY, parts[0]));
                } else if ((VariableNames.valueOf(parts[1]) == VariableNames.headers || VariableNames
                        .valueOf(parts[1]) == VariableNames.query || VariableNames.valueOf(parts[1]) == VariableNames.application
                        || VariableNames.valueOf(parts[1]) == VariableNames.authorization)
                        && parts.length < 3) {
                    // headers, query, application and authorization need a key, so
                    // "${request.headers}" fails while "${request.headers.Accept}" passes.
                    throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_SYNTAX_MSG_KEY, m.group(1)));
                }

                if (VariableNames.valueOf(parts[1]) == VariableNames.payload) {

                    // Only "||" separates alternatives, so a single '|' such as the XPath union
                    // stays in its query. Every alternative must itself be a payload
                    // expression, e.g. "request.payload.jsonPath[$.a] ||
                    // response.payload.xpath[/b]".
                    for (String alternative : m.group(1).split("\\|\\|")) {
                        // Each alternative is trimmed and split again on its own, so the spaces
                        // around "||" do not matter.
                        String expr = alternative.trim();
                        String part[] = expr.split(VariableUtils.SEPERATOR, 3);
                        // Each alternative must name payload as its second part, so
                        // "request.payload || request.headers.X" fails on the second alternative.
                        if (part.length < 2 || !isValidEnum(VariableNames.class, part[1]) || VariableNames.valueOf(part[1]) != VariableNames.payload) {
                            throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_SYNTAX_MSG_KEY, m.group(1)));
                        }
                        // An alternative with only two parts, such as "request.payload", is
                        // accepted without any check on expression type or query.
                        if (part.length == 3) {

                            /** get the expression type **/
                            String exprType = StringUtils.substringBefore(part[2], "[");

                            /**
                             * If the expression type is of form native.<native expression type>, extract the native expression type
                             **/
                            if (exprType.startsWith("native")) {
                                // For "native.xpath[/a]" the type becomes "xpath". A type that is
                                // just "native" has no second part and stays "native".
                                String[] nativeExpr = exprType.split(VariableUtils.SEPERATOR, 2);
                                exprType = nativeExpr.length > 1 ? nativeExpr[1] : exprType;
                            }

                            /** Check if the expression type exists **/
                            boolean validExprType = false;
                            PayloadIdentifierTypes payloadIdentifierType = null;
                            for (PayloadIdentifierTypes identifier : PayloadIdentifierTypes.values()) {
                                // The loop does not break, so if more than one constant matches,
                                // the last one is kept.
                                if (identifier.equalsName(exprType)) {
                                    validExprType = true;

                                    // Save PayloadIdentifierTypes value for later query parsing purposes
                                    payloadIdentifierType = identifier;
                                }
                            }
                            if (!validExprType) {
                                // Key 0004.0075 reports the extracted type, for example "foo" from
                                // "request.payload.foo[/a]".
                                throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0075", exprType));
                            }

                            /** Check if query is valid **/
                            String queryExpression = StringUtils.substringBetween(part[2], "[", "]");
                            // substringBetween returns the text from the first "[" up to the next
                            // "]", for example "/a" from "xpath[/a]". It returns null when either
                            // bracket is missing, and isBlank treats null as blank, so that input
                            // is rejected too.
                            if (StringUtils.isBlank(queryExpression)) {
                                throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0076", expr));
                            } else {
                                try {
                                    // Only XPath queries are compiled; other types are accepted
                                    // once the query is non-blank. Compiling checks syntax only,
                                    // not whether the query matches any document.
                                    if (payloadIdentifierType == PayloadIdentifierTypes.XPATH) {
                                        XPath xPath = XPathFactory.newInstance().newXPath();
                                        xPath.compile(queryExpression);
                                    }
                                } catch (XPathExpressionException ex) {
                                    throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0076", queryExpression), ex);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds and returns the stage from the given step variable
     * 
     * @param step
     * @return stage
     */
    public static String getStage(final String step) {

        final Matcher m = stepPattern.matcher(step);
        String stage = step;
        if (m.find()) {
            // "response[2]" becomes "response"; a step without brackets, such as "request", is
            // returned as it is.
            stage = step.split("\\[")[0];
        }
        return stage;
    }

    /**
     * The lookup is by exact constant name, so "Headers" and null both give false.
     */
    public static <E extends Enum<E>> boolean isValidEnum(Class<E> enumClass, String enumName) {
        if (enumName == null) {
            return false;
        }
        try {
            Enum.valueOf(enumClass, enumName);
            return true;
        } catch (IllegalArgumentException ex) {
        }
        return false;
    }

    public static void validateLHS(final String variable) throws RuntimeException {
        String trimValue = variable.trim();
        // The check runs on the trimmed value, so "  ${request.path} " passes while
        // "x${request.path}" is rejected.
        if (!(trimValue.startsWith("${") && trimValue.endsWith("}"))) {
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0072", variable));
        } else {
            final Matcher m = pattern.matcher(variable);
            while (m.find()) {

                final String[] parts = m.group(1).split(SEPERATOR, 3);
                final String stage = getStage(parts[0]);
                // Unlike validateRHS, an unknown stage is an error on the left-hand side.
                if (!stages.contains(stage)) {
                    throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_SYNTAX_MSG_KEY, m.group(1)));
                } else if (parts.length < 2) {
                    throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_SYNTAX_MSG_KEY, m.group(1)));
                } else if (!isValidEnum(VariableNames.class, parts[1])) {
                    throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_PARAM_TYPE_MSG_KEY, parts[1]));
                } else {

                    // The RuntimeException thrown for a missing key is not an
                    // IllegalArgumentException, so it passes through the catch below. valueOf
                    // cannot fail here because isValidEnum has already accepted parts[1].
                    try {
                        switch (VariableNames.valueOf(parts[1])) {
                            case headers:
                            case query:
                                // On this side only headers and query need a key; authorization
                                // and application do not.
                                if (parts.length < 3) {
                                    throw new RuntimeException(LOG_RES.getLocalizedMessage(NOT_VALID_SYNTAX_MSG_KEY, m.group(1)));
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (IllegalArgumentException ex) {
                        LOG_RES.logger().error("0004.8889", new Object[]{ex.getMessage()}, ex);
                    }
                }
                // Only the first ${...} occurrence is checked.
                return;
            }
        }
    }

    /**
     * Compares constant names exactly, so case matters, and null gives false.
     */
    public static boolean isValidOperator(String operator) {
        TransformationConditionOperator[] operators = TransformationConditionOperator.values();
        for (TransformationConditionOperator op : operators) {
            if (op.name().equals(operator)) {
                return true;
            }
        }
        return false;
    }

    public static void validateVariableCondition(String variable, String operator, String value) {
        // The variable is validated first, then the operator, then the value.
        validateRHS(variable);
        if (!isValidOperator(operator)) {
            logger.info("0002.0116", operator);
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0116", operator));
        }
        // valueOf is reached only after isValidOperator has confirmed the name.
        TransformationConditionOperator op = TransformationConditionOperator.valueOf(operator);
        // A non-empty value goes through validateRHS, so it may itself contain variables; literal
        // text passes.
        if (StringUtils.isNotEmpty(value)) {
            validateRHS(value);
        } else if (!(TransformationConditionOperator.exists.equals(op) || TransformationConditionOperator.notExists.equals(op))) {
            logger.info("0002.0125", op.toString());
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0125", op.toString()));
        }

        // By this point value is non-empty, because range is neither exists nor notExists.
        if (TransformationConditionOperator.range.equals(op)) {
            validateIPRange(variable, value);
        }
        if (variable.contains(VariableUtils.VAR_DATE_SYTNAX)) {
            // ${date} must be the whole variable; "${date}x" or "x${date}" is rejected.
            if (!variable.equals(VariableUtils.VAR_DATE_SYTNAX)) {
                logger.info("0002.0117", VariableUtils.VAR_DATE_SYTNAX);
                throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0117", VariableUtils.VAR_DATE_SYTNAX));
            }
            if (StringUtils.isNotEmpty(value)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(VariableUtils.VAR_DATE_FORMAT);
                // Non-lenient parsing rejects out-of-range fields such as month 13. The position
                // check rejects trailing text after an otherwise valid yyyy-MM-dd value.
                dateFormat.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                if (dateFormat.parse(value, position) == null || position.getIndex() != value.length()) {
                    logger.info("0002.0118", value, VariableUtils.VAR_DATE_FORMAT);
                    throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0118", value, VariableUtils.VAR_DATE_FORMAT));
                }
            }
        }
        // ${time} has the same rule: it must be the whole variable, and a non-empty value must be
        // a valid hour and minute.
        if (variable.contains(VariableUtils.VAR_TIME_SYTNAX)) {
            if (!variable.equals(VariableUtils.VAR_TIME_SYTNAX)) {
                logger.info("0002.0117", VariableUtils.VAR_TIME_SYTNAX);
                throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0117", VariableUtils.VAR_TIME_SYTNAX));

            }
            if (StringUtils.isNotEmpty(value)) {
                validateTimeInput(value);
            }
        }

        if (VariableUtils.VAR_RESPONSE_STATUS_CODE_SYNTAX.equals(variable)) {
            // Values starting with "${" are variables that validateRHS has already checked.
            // Literals must parse as an int, so "200" passes while "2xx" and "99999999999" (too
            // large for an int) fail.
            if (StringUtils.isNotEmpty(value) && !value.startsWith("${")) {
                try {
                    Integer.parseInt(value);
                }
                catch(NumberFormatException exc) {
                    logger.info("0002.0127", new Object[]{});
                    throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0127", new Object[]{}));
                }

            }
        }


    }

    private static void validateTimeInput(String value) {
        // String.split drops trailing empty strings, so "12:" gives one part, and "12" also gives
        // one.
        String[] split = value.split(":");
        boolean isValidTime = true;
        if (split.length != 2) {
            isValidTime=false;
        }

        try {
            // Parsing still runs when the part count is wrong. "12" then fails on split[1] with an
            // index exception, which the catch handles; "12:30:00" parses its first two parts, but
            // the flag set above still rejects it.
            int hour = Integer.parseInt(split[0]);
            int minute = Integer.parseInt(split[1]);
            // For example "9:05" passes, while "24:00" and "12:60" fail. parseInt also accepts a
            // leading "+" or zeros.
            if(hour <0 || hour > 23 ){
                isValidTime=false;
            }
            if(minute < 0 || minute >59){
                isValidTime=false;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // The cause is logged only at debug level; the caller sees the same 0002.0119 message
            // as for out-of-range values.
            logger.debugStackTrace(() -> "Exception occurred when parsing the time condition ", e);

            isValidTime=false;
        }

        if (!isValidTime) {
            logger.info("0002.0119", value, VariableUtils.VAR_TIME_FORMAT);
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0119", value, VariableUtils.VAR_TIME_FORMAT));
        }

    }

    private static void validateIPRange(String variable, String value) {
        // range is valid only on ${inboundIP}, matched exactly.
        if (!VariableUtils.VAR_INBOUND_IP_SYTNAX.equals(variable)) {
            logger.info("0002.0120", VariableUtils.VAR_INBOUND_IP_SYTNAX);
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0120", VariableUtils.VAR_INBOUND_IP_SYTNAX));
        }
        // "a-b-c" gives three parts and "a-" gives one after trailing empties are dropped, so both
        // are rejected; spaces around "-" are trimmed below.
        String[] split = value.split("-");
        if (split.length != 2) {
            logger.info("0002.0121", value);
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0121", value));
        }
        String from = split[0].trim();
        String to = split[1].trim();
        boolean isValid = InetAddrUtil.checkAddr(from) && InetAddrUtil.checkAddr(to);
        // Both ends must pass the same InetAddrUtil check, either checkAddr or checkIPv6Addr. The
        // order of the two ends is not compared.
        isValid = isValid || (InetAddrUtil.checkIPv6Addr(from) && InetAddrUtil.checkIPv6Addr(to));
        if (!isValid) {
            logger.info("0002.0121", value);
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0121", value));
        }

    }

    /**
     * Helper function to validate if entered custom variable is conflict to existing system syntax or not.
     * 
     * @param name
     *            variable name
     */
    public static void validateCustomVariableName(final String name) {

        // A name is rejected only when Variables.allSystemVariableSyntax contains it.
        if (Variables.allSystemVariableSyntax.contains(name)) {
            logger.info("0002.0122", name);
            throw new RuntimeException(LOG_RES.getLocalizedMessage("0002.0122", name));
        }
    }

    /**
     * checks if the given variable alias is an alias of system variable (starts with dyn: or sys:)
     * 
     * @param aliasName
     * @return true if the alias is a system alias
     */
    public static boolean isSystemAlias(final String aliasName) {

        // The prefix check is case-sensitive, and a null alias throws NullPointerException.
        return aliasName.startsWith("sys:") || aliasName.startsWith("dyn:");
    }

}
