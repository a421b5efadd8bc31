/*
 * Alias replacement contract with a BEAN_NAME constant: replaces aliases in an entity, optionally
 * for one changed Alias, reacts to alias updates and reports associations.
 */
package com.zallador.pg.alias;

import com.zallador.apigateway.api.model.alias.Alias;

public interface IAliasReplacementController {

    String BEAN_NAME = "aliasReplacementController";

    void replace(IAliasReplaceable entity);

    void replace(IAliasReplaceable entity, Alias aliasChange);

    void onAliasUpdate(String aliasName) throws Exception;

    boolean isAssociated(String alias);

    boolean isAssociated(IAliasReplaceable entity);
}
