/*
 * Base for formatters that turn events into JDBC rows. It holds the target table name and the
 * configurable true and false text values, and offers helpers that clip strings to a column width
 * and normalize consumer names and ids.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.eda.EDAEventConstants;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import org.apache.axis.utils.StringUtils;

public abstract class JdbcBaseFormatter extends BaseEventFormatter implements EDAEventConstants
{

	protected String trueFormat = "Y";

	protected String falseFormat = "N";

	/**
	 * Passed into each JdbcEvent and written unquoted after INSERT INTO, so it must be set before
	 * formatting.
	 */
	protected String tableName = null;

	protected JdbcBaseFormatter(DestinationConfigType inDestType, EventType inEventType)
	{
		super(inDestType, inEventType);
	}

	/**
	 * @param trueFormat the trueFormat to set
	 */
	public void setTrueFormat(String trueFormat)
	{
		this.trueFormat = trueFormat;
	}

	/**
	 * @return the trueFormat
	 */
	public String getTrueFormat()
	{
		return trueFormat;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * @param falseFormat the falseFormat to set
	 */
	public void setFalseFormat(String falseFormat)
	{
		this.falseFormat = falseFormat;
	}

	/**
	 * @return the falseFormat
	 */
	public String getFalseFormat()
	{
		return falseFormat;
	}

	/**
	 * Returns the first min(length, maxSize) characters, and null or empty input gives "".
	 * Example: "abcdef" with maxSize 4 gives "abcd", and "ab" with maxSize 4 stays "ab".
	 */
	protected String formatValueForColumn(String value, int maxSize)
	{
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		
		//make sure in range 1 and maxSize
		int len = value.length();
		int sz = 1;
		if (len > 1) {
			sz = len > maxSize ? maxSize : len;
		}

		return value.substring(0, sz);
	}
	
	/**
	 * Null or empty becomes "unknown"; otherwise surrounding whitespace is trimmed, so an
	 * all-space name ends up as "" rather than "unknown".
	 */
	protected String formatConsumerName(String consumerName) {
		if (StringUtils.isEmpty(consumerName)) {
			consumerName = "unknown";
		}
		else {
			consumerName = consumerName.trim();
		}
		
		return consumerName;
	}
	
	protected String formatConsumerId(String consumerId) {
		return formatConsumerName(consumerId);
	}
	
}
