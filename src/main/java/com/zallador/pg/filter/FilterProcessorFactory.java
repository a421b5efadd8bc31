/*
 * Keeps one shared factory instance and a static list of filter processors, which stays null until
 * setFilterProcessorList runs; getFilterProcessors returns that same list.
 */
package com.zallador.pg.filter;

import java.util.List;

public final class FilterProcessorFactory {
	public static final String BEAN_NAME = "filterProcessorFactory";
	private static FilterProcessorFactory filterProcessorFactory = new FilterProcessorFactory();
	
	private static List<APIGatewayFilterProcessor> filterProcessorList;
	
	private FilterProcessorFactory() {
		
	}
	
	public static FilterProcessorFactory getInstance() {
		return filterProcessorFactory;
	}
	
	public static List<APIGatewayFilterProcessor> getFilterProcessors() {
		return filterProcessorList;
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to it show through
	 * getFilterProcessors.
	 */
	public static void setFilterProcessorList(List<APIGatewayFilterProcessor> filterProcessorsList) {
		filterProcessorList = filterProcessorsList;
	}
}
