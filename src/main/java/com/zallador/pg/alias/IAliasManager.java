package com.zallador.pg.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;

import java.util.Collection;
import java.util.List;

/**
 * Alias storage and lookup by id, name, type or query.
 */
public interface IAliasManager {

	public static final String BEAN_NAME = "aliasManager";


	/**
	 * Creation may throw any exception, unlike the lookups below, which declare none.
	 */
	public void createAlias(Alias alias) throws Exception;

	/**
	 * retrieve alias by id
	 */
	public Alias getAliasById(String id);

	/**
	 * Retrieve alias by name
	 */
	public Alias getAlias(String aliasName);

	/**
	 * Retrieve alias by type.
	 */
	public List<Alias> getAliasByType(AliasType aliasType);

	/**
	 * Get all alias
	 */
	public Collection<Alias> getAliases();
	
	/**
	 * Get alias by query
	 * 
	 * @param queryFields - String[]
	 * @param queryType - greaterThan, lessThan, equalTo ...
	 * @param queryValue - time
	 * @return List of Aliases
	 */
	public List<Alias> getAliasByQuery(String[] queryFields, String queryType, String queryValue);
	
	/**
	 * The default does nothing, so updates are silently dropped unless an implementation overrides
	 * this method.
	 */
	default public void updateAlias(Alias alias) throws Exception {}

}
