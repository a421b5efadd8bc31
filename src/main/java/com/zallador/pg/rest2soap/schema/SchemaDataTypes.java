/*
 * Maps a few XML Schema built-in type local names to constants. getDataType matches
 * case-sensitively in declaration order and returns null for unlisted names such as "hexBinary".
 */
package com.zallador.pg.rest2soap.schema;

public enum SchemaDataTypes {
	
	STRING("string"),
	INT("int"),
	FLOAT("float"),
	DOUBLE("double"),
	BINARY("base64Binary"),
	BOOLEAN("boolean");
	
	private String localName;
	
	SchemaDataTypes(String localName) {
		this.localName = localName; 
	}
	
	public static SchemaDataTypes getDataType(String localName) {
		for (SchemaDataTypes schemaDataType : SchemaDataTypes.values()) {
			if(schemaDataType.localName.equals(localName)) {
				return schemaDataType;
			}
		}
		return null;
	}

}
