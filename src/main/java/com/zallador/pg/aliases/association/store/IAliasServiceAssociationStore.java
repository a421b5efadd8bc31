package com.zallador.pg.aliases.association.store;

import com.zallador.pg.aliases.association.AssociatedServiceNames;

import java.util.Collection;

/**
 * Interface for managing persistence of the associated names of the aliases and the service.
 *
 */
public interface IAliasServiceAssociationStore
{

	/**
	 * Persists the collection of names in store.
	 *
	 * @param allAssco the AssociatedServiceNames        
	 */
	public void write(Collection<AssociatedServiceNames> allAssco);
		
	/**
	 * Retrieves the collection of names from store.
	 *
	 * @return Collection<{@link AssociatedServiceNames}> associatedNames        
	 */
	public Collection<AssociatedServiceNames> read();

}
