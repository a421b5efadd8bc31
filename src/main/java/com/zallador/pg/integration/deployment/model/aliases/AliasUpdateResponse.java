/*
 * Holds the result of an alias update: the alias key plus a status code and message, stored as
 * given by plain setters. inspect() writes the three fields on separate lines using NL, the
 * platform line separator read once when the class loads.
 */
package com.zallador.pg.integration.deployment.model.aliases;

public class AliasUpdateResponse {
		/**
		 * Null fields print as the text "null", so inspect never throws on an unset response.
		 */
		public String inspect() {
			final StringBuilder buff = new StringBuilder("AliasUpdateResponse:");
			buff.append(NL).append("...aliasesKey(").append(key).append(")");
			buff.append(NL).append("...statusCode(").append(statusCode).append(")");
			buff.append(NL).append("...statusMsg(").append(statusMessage).append(")");
			return buff.toString();
		}protected String key;
		protected String statusCode;
		protected String statusMessage;

		public String getKey() {
			return key;
		}

		public void setKey(String inKey) {
			key = inKey;
		}

		public String getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(String inCode) {
			statusCode = inCode;
		}

		public String getStatusMessage() {
			return statusMessage;
		}

		public void setStatusMessage(String inMessage) {
			statusMessage = inMessage;
		}

		//---------------------------------------------------------------------
		// identity methods
		//---------------------------------------------------------------------

		private static final String NL = System.getProperty("line.separator");

}
