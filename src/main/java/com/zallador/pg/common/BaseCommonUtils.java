package com.zallador.pg.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.apigateway.packages.IntervalProcessorHelper;
import com.zallador.apigateway.packages.IntervalUnit;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.IPStartStop;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class BaseCommonUtils {
	
	protected BaseCommonUtils() {		
	}

    /**
     * Shared {@link ObjectMapper} which ignores unknown properties.
     */
    protected static final ObjectMapper mapper = new ObjectMapper() 
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    
    /**
     * constant representing required property.
     */
    public static final String REQUIRED = "required";
       
    /**
     * Returns true for interval units other than calendar month/week. For calendar month/week it returns whether
     * the next execution time falls within the end of the current interval.
     */
    public static boolean updateQuotaInMemory(String intervalUnit, long startTime, String interval) {
           boolean calendarMonthIntervalUnit = IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(intervalUnit);
           boolean calendarWeekIntervalUnit = IntervalUnit.CALENDAR_WEEK.getValue().equalsIgnoreCase(intervalUnit);
           if (calendarMonthIntervalUnit || calendarWeekIntervalUnit) {
                 Date currentDate = new Date();
                 if (calendarMonthIntervalUnit) {
                       long endTimeForCalendarMonth = CommonUtils.getEndTimeForCalendarMonth(startTime, interval);
                       long nextExecutionTime = IntervalProcessorHelper.getNextExecutionForCalendarMonth(currentDate, 0).getTime();
                       return nextExecutionTime <= endTimeForCalendarMonth;
                 } else {
                       DayOfWeek startDay = DayOfWeek.valueOf(getStartDayOfTheWeekConfig().toUpperCase());
                       long endTimeForCalendarWeek = CommonUtils.getEndTimeForCalendarWeek(startTime, interval, startDay.toString());
                       Date nextExecutionDay = IntervalProcessorHelper.getNextExecutionForCalendarWeek(currentDate, startDay.toString());
                       return nextExecutionDay.getTime() <= endTimeForCalendarWeek;
                 }
           }
           return true;
     }

	public static String getIntervalForCalendarWeekAndMonth(int interval, String intervalUnit) {
		//default interval units in days
		boolean calendarMonthIntervalUnit = IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(intervalUnit);
		boolean calendarWeekIntervalUnit = IntervalUnit.CALENDAR_WEEK.getValue().equalsIgnoreCase(intervalUnit);
		if (calendarMonthIntervalUnit || calendarWeekIntervalUnit) {
			int tempAlertInterval =  (calendarWeekIntervalUnit ? 8 : 32) * interval;
			return getConvertedAlertInterval(String.valueOf(tempAlertInterval), IntervalUnit.DAYS.getValue());
		}
		return "";
	}
	
		/**
	 * 
	 * @param alertInterval Value of the time period 
	 * @param alertIntervalUnit
	 * @return Converted time period in the format of long (String)
	 */
	public static String getConvertedAlertInterval(String alertInterval, String alertIntervalUnit) {
		long interval = CommonUtils.getConvertedAlertInterval(alertInterval, alertIntervalUnit);
		return Long.toString(interval);
	}

	/**
     * This method receives a string and checks if this string is a json object or not. If it is a valid json it tries
     * to convert to {@link Schema} object and returns it. If failed to convert
     * to object, a {@link com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema} will be returned with
     * the actual string set as reference.
     * @param value the string to be converted to object
     * @param logger Debug logging support, may be null
     * @return {@link Schema} or
     *         {@link com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema}, null for an empty string
     */
    public static Schema convertStringToSchema(String value, ILogger logger) {
        if (CollectionUtils.isEmpty(value)) {
            return null;
        }

        boolean isJson = CommonUtils.isJsonObject(value);
        Schema schema = null;
        try {
            if (isJson) {
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                schema = mapper.readValue(value, Schema.class);
                if (schema != null) {
                    return schema;
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.traceString(e.getMessage());
            }
        }
        return new GatewaySchema(value);
    }

    /**
     * This method checks if the given string is a JsonObject or not. If it is a JsonObject then its parsed and
     * deserialized to {@link Model} and returned. A {@link RefModel} without a reference, a string which is not a
     * JsonObject or one which fails to deserialize yields a {@link StringSchemaModel} with the given string.
     * @param value The string to convert to to {@link Model} or {@link StringSchemaModel}
     * @param logger Debug logging support, may be null
     * @param convertToStringModel If true, a {@link StringSchemaModel} is always returned
     * @return {@link Model} or {@link StringSchemaModel}
     */
    public static Model convertStringToModel(String value, ILogger logger, boolean convertToStringModel) {
        return convertStringToModel(mapper, value, logger, convertToStringModel);
    }
    
    protected static Model convertStringToModel(ObjectMapper mapper, String value, ILogger logger, boolean convertToStringModel) {
    	if (CollectionUtils.isEmpty(value)) {
    		return null;
    	}

    	if (convertToStringModel) {
    		return new StringSchemaModel(value);
    	}

    	boolean isJson = CommonUtils.isJsonObject(value);
    	Model schema = null;
    	try {
    		if (isJson) {
    			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			schema = mapper.readValue(value, Model.class);
    			if (schema != null) {
    				if ("ref".equals(schema.getType()) &&
    						((RefModel)schema).get$ref() == null) {
    					return new StringSchemaModel(value);
    				}
    				return schema;
    			}
    		}
    	} catch (JsonMappingException e) {
    		// retry after moving the required field lists into the individual properties.
    		try {
    			JsonNode node = convertStringToJsonNode(mapper, value);
    			return mapper.readValue(node.toString(), Model.class);
    		} catch (Exception ex) {
    			if (logger != null) {
    				logger.traceString(ex.getMessage());
    			}
    		}
    	} catch (Exception e) {
    		if (logger != null) {
    			logger.traceString(e.getMessage());
    		}
    	}
    	return new StringSchemaModel(value);
    }
    
	/**
	 * Parses the given json string to a node and, for objects and arrays, decorates every property listed as
	 * required with a required flag before it is deserialized.
	 * @param mapper mapper used for parsing
	 * @param value json string
	 * @return the prepared node
	 * @throws Exception
	 */
	private static JsonNode convertStringToJsonNode(ObjectMapper mapper, String value) throws Exception {
		JsonNode node = mapper.readValue(value, JsonNode.class);
		JsonNode type = node.get("type");
		String typeString = type == null ? null : type.asText();
		if ("object".equals(typeString)) {
			getProperties(node);
		} else if ("array".equals(typeString)) {
			getProperty(node.get("items"));
		}
		return node;
	}
	
	/**
	 * This is a recursive function to parse properties of objects/arrays. This should prepare the property tokens from
	 * a valid json string before deserializes to property object. If a required field found in an attribute decorates
	 * the required property into it. 
	 * @param property property node
	 * @return
	 * @throws Exception
	 */	
	private static JsonNode getProperty(JsonNode property) throws Exception {
		if (property == null) {
			return null;
		}
		JsonNode propertyType = property.get("type");
		if (propertyType == null) {
			return property;
		}
		String s = propertyType.asText();
		if ("object".equals(s)) {
			getProperties(property);
		} else if ("array".equals(s)) {
			JsonNode items = property.get("items");
			getProperty(items);
		}
		return property;
	}
	
	private static void getProperties(JsonNode property) throws Exception {
		JsonNode properties = property.get("properties");
		if (properties == null) {
			return;
		}
		List<String> requiredFields = getRequiredFields(property);
		Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> next = fields.next();
			JsonNode modifiedProperty = getProperty(next.getValue());
			if (modifiedProperty == null) {
				return;
			}
			if (requiredFields.contains(next.getKey())) {
				((ObjectNode)modifiedProperty).put(REQUIRED, true);
			}
		}
	}

	/**
     * Get the list of required fields and removes the required array from the node. 
     * @return the list to fields which are mentioned as required
     */
    private static List<String> getRequiredFields(JsonNode property) {
		JsonNode required = property.get(REQUIRED);
		List<String> requiredFields = new ArrayList<String>();
		if (required != null && required.isArray()) {
			Iterator<JsonNode> elements = required.elements();
			while (elements.hasNext()) {
				JsonNode node = elements.next();
				requiredFields.add(node.asText());
			}
			((ObjectNode)property).remove(REQUIRED);
		}
		return requiredFields;
    }
    
    /**
     * {@link com.zallador.pg.common.BaseCommonUtils#convertStringToProperty(String, ILogger, boolean)} with
     * conversion to a {@link StringSchemaProperty}.
     */
    public static Property convertStringToProperty(String value, ILogger logger) {
        return convertStringToProperty(value, logger, true);
    }
    
    /**
     * If 'convertToStringProperty' is true, this method creates an instance of
     * {@link StringSchemaProperty} and assigns the 'value' parameter to it and returned, otherwise it tries to validate
     * the param string and if its a valid json, it creates the corresponding instance of the {@link Property} class and
     * set the object with the corresponding values and returned or if fails returns the 'StringSchemaProperty'.
     */
    public static Property convertStringToProperty(String value, ILogger logger, boolean convertToStringProperty) {
        if (CollectionUtils.isEmpty(value)) {
            return null;
        }

        if (convertToStringProperty) {
            return new StringSchemaProperty(value);
        }

        boolean isJson = CommonUtils.isJsonObject(value);
        Property property = null;
        try {
            if (isJson) {
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                property = mapper.readValue(value, Property.class);
                if (property != null) {
                    if ("ref".equals(property.getType()) &&
                            ((RefProperty)property).get$ref() == null) {
                        return new StringSchemaProperty(value);
                    }
                    return property;
                }
            }
        } catch (JsonMappingException e) {
            // retry after moving the required field lists into the individual properties.
            try {
    			JsonNode node = convertStringToJsonNode(mapper, value);
    			return mapper.readValue(node.toString(), Property.class);
            } catch (Exception ex) {
                if (logger != null) {
                    logger.traceString("Unable to convert the schema to property model even though it's a valid json");
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.traceString(e.getMessage());
            }
        }
        return new StringSchemaProperty(value);
    }
    
	/**
	 * Convert an object to string.
	 * @param sampleObj to be converted to string
	 * @return the string itself, its json form, or an empty string if serialization fails
	 */
    public static String convertObjectToString(Object sampleObj) {
    	if (sampleObj == null) {
    		return null;
    	}
    	try {
    		return sampleObj instanceof String ? (String)sampleObj : 
    			mapper.writeValueAsString(sampleObj);
    	} catch (JsonProcessingException e) {
    		return "";
    	}
    }
    
	/**
	 * Check if the IPv4 address falls into a private range.
	 * @param ipAddress to be checked
	 * @return true if the address is among the private ranges
	 */
    public static boolean isPrivateIP(String ipAddress) {
    	return isIPMatches(ipAddress, Arrays.asList(
    			"0.0.0.0-0.255.255.255",
    			"127.0.0.0-127.255.255.255",
    			"10.0.0.0-10.255.255.255",
    			"172.16.0.0-172.31.255.255",
    			"192.168.0.0-192.168.255.255",
    			"169.254.169.254-169.254.169.254"));
    }
    
    /**
     * Check if the IPv6 address falls into a private range.
     * @param ipAddress ip address to be checked.
     * @return true if the address is among the private ranges
     */
    public static boolean isPrivateIPV6(String ipAddress) {
        return isIPv6Matches(ipAddress, Arrays.asList(
                "0:0:0:0:0:0:0:0-0:0:0:0:0:0:0:1",
                "fc00:0:0:0:0:0:0:0-fdff:ffff:ffff:ffff:ffff:ffff:ffff:ffff",
                "0000:0000:0000:0000:0000:ffff:a9fe:a9fe-0000:0000:0000:0000:0000:ffff:a9fe:a9fe"
                ));
    }
    
    public static boolean isIPDenied(String url) {
    	String ipFromUrl = getHostFromUrl(url);
    	if (ipFromUrl == null) {
    		return false;
    	}
        if (isPrivateIP(ipFromUrl) || isPrivateIPV6(ipFromUrl)) {
            IConfigurationManager mgr = (IConfigurationManager) ConfigProvider.getInstance()
                                .getBeanProvider().getBean("configManager");
            Collection<String> whiteListingV4IPs = mgr.getWhiteListingIps("privateIPs");
            Collection<String> whiteListingV6IPs = mgr.getWhiteListingIps("privateV6IPs");
            // A private address is denied unless it matches one of the whitelisted ip's.
            return !(isIPMatches(ipFromUrl, whiteListingV4IPs) || isIPv6Matches(ipFromUrl, whiteListingV6IPs));
        }
        return false;
    }
    
	private static boolean isIPMatches(String ipFromUrl, Collection<String> ipList) {
		long ipAddress = InetAddrUtil.ipToLong(ipFromUrl);
		for (String ipRange : ipList) {
			if (ipRange.contains("-")) {
				IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
				if (ipStartStop != null && InetAddrUtil.ipToLong(ipStartStop.getIpStart())!= -1) {
					IPRange range = new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop());
					if (range.test(ipAddress))
						return true;
				}
			} else {
				if (ipRange.equals(ipFromUrl)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean isIPv6Matches(String ipFromUrl, Collection<String> ipList) {
		if (InetAddrUtil.checkIPv6Addr(ipFromUrl)) {
			for (String ipRange : ipList) {
				if (ipRange.contains("-")) {
					IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
					IPRange range = new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop());
					if (range.testIPv6(ipFromUrl)) {
						return true;
					}
				} else {
					if (ipRange.equals(ipFromUrl)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static String getHostFromHTTPUrl(String url) {
		URI uri = URI.create(url);
		String host = uri.getHost();
		if (host != null) {
			return host;
		}
		String authority = uri.getAuthority();
		if (authority == null) {
			return null;
		}
		return authority.split(":")[0];
	}
	
	public static String getHostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		url = url.replaceAll("\\$\\{sys:(.)*\\}", "");
		String host = getHostFromHTTPUrl(url);
		if (host == null) {
			//a file endpoint is treated as the local host.
			URI uri = URI.create(url);
			return "file".equals(uri.getScheme())? "127.0.0.1" : null;
		}
		return getIPFromHost(host);
	}
	
	public static String getIPFromHost(String host) {
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return null;
		}
		return inetAddress == null ? null : inetAddress.getHostAddress();
	}
	
	public static String getAuthHeader(MessageContext context) {
        String authHeader = RuntimeHttpUtils.getAuthorizationHeader(context);
        if (StringUtils.isBlank(authHeader)) {
            authHeader = (String) context.getProperty("INCOMING_AUTHORIZATION_HEADER");
        }
        return authHeader;
    }
	
    /**
     * Returns the first day of the week configured in the extended settings. Defaults to SUNDAY if not configured
     * and to MONDAY if the configured value is not a valid day.
     *
     * @return First day of the week configured in the extended settings.
     */
    public static String getStartDayOfTheWeekConfig() {
        IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance()
                .getBeanProvider().getBean("configManager");
        String day = configurationManager.getConfiguration("extended").getProperties()
                .getOrDefault("startDayOfTheWeek", DayOfWeek.SUNDAY).toString();
        // Validate day value
        try {
            DayOfWeek.valueOf(day.toUpperCase());
        } catch (IllegalArgumentException ex) {
            day = DayOfWeek.MONDAY.toString();
        }
        return day;
    }

	public static String getExtendedConfigurationStringValue(String key) {
	    return ExtendedSettingsUtils.getExtendedConfigurationStringValue(key);    
	}
	
	public static boolean getExtendedConfigurationBooleanValue(String key) {
	    return ExtendedSettingsUtils.getExtendedConfigurationBooleanValue(key);
	}
	
	public static int getExtendedConfigurationIntValue(String key, int defaultValue) {
	    return ExtendedSettingsUtils.getExtendedConfigurationIntValue(key, defaultValue);
	}
	

}
