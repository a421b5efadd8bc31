/*
 * Wraps a list of references that getReferences creates on demand, so the list is never null after
 * its first use, including after setReferences(null). Adding keeps duplicates, removal deletes the
 * first equal entry, and lookup uses equals.
 */
package com.zallador.pg.scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Index is a class holds references to a given scope
 * 
 */
public class Index<S> {
	
	private List<S> references;
	
	
	public List<S> getReferences() {
		if(references == null){
			references = new ArrayList<S>();
		}
		return references;
	}

	public void setReferences(List<S> references) {
		this.references = references;
	}
	
	public void addToIndex(S reference){
		getReferences().add(reference);
	}
	
	public void removeFromIndex(S reference){
		getReferences().remove(reference);
	}
	
	public boolean isIndexed(S reference){
		return getReferences().contains(reference);
	}


}
