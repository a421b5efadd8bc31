package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.organization.ServiceOrgAssociation;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * Implementing JDBCEventConstants puts the column-name constants in scope unqualified for
 * subclasses.
 */
public abstract class JdbcBaseFormatter extends BaseEventFormatter implements JDBCEventConstants
{

	protected String trueFormat = "Y";
	protected String falseFormat = "N";
	protected String tableName = null;	

	/**
	 * Create a base formatter for a particular destination type and
	 * event type.
	 */
	protected JdbcBaseFormatter(DestinationConfigType inDestType, EventType inEventType)
	{
		super(inDestType, inEventType);
	}

	/**
	 * Specify the string used in place of boolean true.
	 */
	public void setTrueFormat(String format)
	{
		trueFormat = format;
	}

	/**
	 * Return the string used in place of boolean true.
	 */
	public String getTrueFormat()
	{
		return trueFormat;
	}
	
	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Specify the string used in place of boolean false.
	 */
	public void setFalseFormat(String format)
	{
		falseFormat = format;
	}

	/**
	 * Return the string used in place of boolean false.
	 */
	public String getFalseFormat()
	{
		return falseFormat;
	}

	/*
	 * Used to truncate values before persisting to database. This is done on the UTF-8 encoded byte array value to make sure
	 * value will fit in db column. Empty values become an empty string.
	 */
	protected String formatValueForColumn(String value, int maxSize)
	{
		if(StringUtils.isEmpty(value))
		{
			return "";
		}
		return getTrimmedValue(value, maxSize,  maxSize);
	}
	
	private String getTrimmedValue(String value, int newSize, int maxSize)
	{
		// A non-positive size returns the value untouched, so a limit of 0 disables truncation.
		if (newSize <= 0 || CollectionUtils.eitherNullOrEmpty(value))
		{
			return value;
		}

		//The real string length. Used to see when to keep going
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int len = bytes.length;

        //Only copy out as many bytes as allowed
        int sz = Math.min(len, newSize);
        //Move the cut back to a character boundary so no partial character is kept
        while (sz > 0 && sz < len && (bytes[sz] & 0xC0) == 0x80)
        {
        	sz--;
        }
        //build the value and make sure the string now fits in the size limit
        String val = new String(Arrays.copyOf(bytes,  sz), StandardCharsets.UTF_8);
        byte[] newBytes = val.getBytes(StandardCharsets.UTF_8);
        if(newBytes.length > maxSize)
        {
        	return getTrimmedValue(val, (newSize - 1), maxSize);
        }
        
        return val;
	}
	
	/**
	 * Exactly "Unknown" becomes "" and null stays null. Other values are trimmed, so " Unknown "
	 * becomes "Unknown", not "".
	 */
	protected String formatConsumer(String consumer)
	{
		String retConsumer = consumer;
		if (consumer != null)
		{
			if ("Unknown".equals(consumer))
			{
				retConsumer = "";
			}
			else
			{
				retConsumer = consumer.trim();
			}
		}

		return retConsumer;
	}
	
	/*
	 * Prepends the uddi: prefix to a non-empty apiId that lacks it.
	 */
	protected String formatServiceKey(String apiId)
	{
		// For example, "abc" becomes "uddi:abc" and "uddi:abc" is kept. Null and "" are returned
		// as given.
		if(!StringUtils.isEmpty(apiId))
		{
			apiId = apiId.startsWith("uddi:") ? apiId : 
				"uddi:" + apiId;
		}

		return apiId;
	}

	/**
	 * Strips any uddi: prefix before the lookup and needs the runtimeServiceProvider bean. Returns
	 * "Unknown" when the service is missing or has no association; only the missing-service case
	 * is traced.
	 */
	protected String getOrgKey(String serviceKey)
	{
		//The passed in key may have the UDDI prefix on it
		serviceKey = Utils.removeUddiPrefix(serviceKey);
		IApiRuntimeManager mgr = (IApiRuntimeManager) BeanConfigUtil.getInstance().getBean("runtimeServiceProvider");
		Service service = mgr.getService(serviceKey);

		if (service != null)
		{
			// The parameter must be a ServiceOrgAssociation, otherwise the cast throws
			// ClassCastException.
			ServiceOrgAssociation link = (ServiceOrgAssociation) service.getParameter("pg.service.org.association");
			if (link != null)
			{
				return link.getOrgKey();
			}
		}
		else
		{
			LOG_RES.logger().traceString("Service for serviceKey: " + serviceKey + " not found.");
		}

		return "Unknown";
	}
	
}
