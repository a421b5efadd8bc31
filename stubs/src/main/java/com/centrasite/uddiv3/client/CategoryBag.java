/*
 * Stand-in for the registry's UDDI v3 client type CategoryBag: the keyed references of an entity.
 */
package com.centrasite.uddiv3.client;

public class CategoryBag {

	private KeyedReference[] keyedReference;

	public KeyedReference[] getKeyedReference() {
		return keyedReference;
	}

	public void setKeyedReference(KeyedReference[] keyedReference) {
		this.keyedReference = keyedReference;
	}

	public void setKeyedReference(int index, KeyedReference value) {
		this.keyedReference[index] = value;
	}
}
