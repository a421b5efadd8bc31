/*
 * Compares the configured monthly transaction limit with the invocation count that
 * MeteringMonthlyUsageDetails last cached, and returns true once the count has reached the limit.
 */
package com.zallador.pg.freeforever;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.ISUtilities;

import org.apache.commons.lang.StringUtils;

public class FreeForeverProcessor {

	static ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");
	public static boolean validateInvocation() {
		
		long transactionLimit=0;
		String transactionLimitStr = isUtilities.getFreeForeverTransactionLimit();
		if (StringUtils.isNotBlank(transactionLimitStr)) {
			transactionLimit = Long.parseLong(transactionLimitStr);
		}
		
		//calling the MeteringMonthlyUsageDetails class to know the invocation count of the month.
		long meteringServerCount =MeteringMonthlyUsageDetails.getInvocationCount();
		
		// A limit of 1000 and a count of 1000 give true. A blank limit stays 0, so any
		// non-negative count gives true.
		return transactionLimit <= meteringServerCount;
	}

}
