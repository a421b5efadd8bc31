/*
 * Holds the schema type of an element and whether it repeats. Instances are made only through the
 * nested Builder, whose unset fields default to null and false.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.rest2soap.schema.SchemaDataTypes;

public class ElementSchemaData {

	SchemaDataTypes primitiveType;
	boolean cardinality;
	String defaultvalue;

	private ElementSchemaData(SchemaDataTypes primitiveType, boolean collection) {
		this.primitiveType = primitiveType;
		this.cardinality = collection;
	}

	public SchemaDataTypes getPrimitiveType() {
		return primitiveType;
	}

	public boolean getCardinality() {
		return cardinality;
	}
	
	public static class Builder {
		private SchemaDataTypes primitiveType;
		private boolean cardinality;
		
		/**
		 * Each call builds a new immutable-looking instance from the builder's current values, so
		 * one builder can produce several.
		 */
		public ElementSchemaData createElementSchemaData() {
			return new ElementSchemaData(primitiveType, cardinality);
		}
		
		public Builder withPrimtiveType(SchemaDataTypes primitiveType) {
			this.primitiveType = primitiveType;
			return this;
		}
		
		public Builder withCardinality(boolean cardinality) {
			this.cardinality = cardinality;
			return this;
		}
	}
}
