/*
 * Maps text to an identification mode, ignoring case and surrounding spaces; null gives
 * donotidentify, and unrecognized text gives null.
 */
package com.zallador.pg.evaluate;

public enum IdentifyType {
	strict,
	relax,
	donotidentify;
	
	
	public static IdentifyType get(String value){
		IdentifyType type = null;
		if(value != null){
			try {
				type = IdentifyType.valueOf(value.trim().toLowerCase());
			} catch (Exception e) {
				
			}
		}else{
			type = donotidentify;
		}
		return type;
	}
}
