/*
 * Contract for saving a whole AliasesHolder and reading every stored alias back as one holder.
 */
package com.zallador.pg.aliases.store;

import com.zallador.pg.aliases.AliasesHolder;

public interface IAliasesStore {
    
    public void writeAliases(AliasesHolder alias);
    
    public AliasesHolder readAllAlias();
}
