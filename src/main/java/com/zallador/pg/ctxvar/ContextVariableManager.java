package com.zallador.pg.ctxvar;

import com.zallador.mediator.api.ApiConstants;
import com.zallador.mediator.api.MediatorFacade;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * ContextVariableManager is a facade class ("control center") to manager
 * variables, i.e. create, see and delete them.
 * 
 */
public final class ContextVariableManager implements ApiConstants {
	static final String VAR_REFERENCE = "$";
	private static ContextVariableManager me = null;
	static final String CTX_MAP_KEY = "mediator.ctxMap";
	static final String CUSTOM_VAR_RESOURCE_ID = "0050.0264";
	static final char START_KEYNAME_IDENTIFIER = '[';
	static final char STOP_KEYNAME_IDENTIFIER = ']';

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariableManager.class,
			PGLoggingResources.LoggingFacility.CORE);
	protected final String BUNDLE_NAME = ContextVariableManager.LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = ContextVariableManager.LOG_RES.loader();
	
	private Map<String, String> nsMap = null; 
	private Map<String, Map<QName, ContextVariable>> ctxVarServiceMap = null;
	private MediatorContextVariableAdapter coreAdapter = null;

	@SuppressWarnings({ "serial" })
	private ContextVariableManager() {
		nsMap = Collections.synchronizedMap(new HashMap<String, String>());
		nsMap.put("", "");
		nsMap.put("mx", "http://mediator.zallador.com/custom");
		this.ctxVarServiceMap = new HashMap<String, Map<QName, ContextVariable>>();
		coreAdapter = new MediatorContextVariableAdapter();
	};

	/**
	 * Get the ContextVariableManager instance to operate on
	 * 
	 * @return ContextVariableManager instance
	 */
	public synchronized static ContextVariableManager inst() {
		if (me == null)
			me = new ContextVariableManager();
		return me;
	};

	/**
	 * Shutdown ContextVariableManager instance
	 */
	@SuppressWarnings("unused")
	private void shutdown() {
		Collection<Map<QName, ContextVariable>> vars = this.ctxVarServiceMap.values();
		for (Map<QName, ContextVariable> variableMap : vars) {
			variableMap.clear();
		}
		this.ctxVarServiceMap.clear();
		coreAdapter = null;
		me = null;
	}

	/**
	 * Create a custom context variable that is tied to a Service with a certain
	 * name
	 * 
	 * @param varName
	 *            {@link QName} of the context variable. Must not be null
	 * @param schemaType
	 *            {@link String} containing the SchemaType of the variable
	 * @param isReadonly
	 *            {@link boolean} that flags whether or not the variable is
	 *            writable
	 * @param value
	 *            {@link Serializable} value of the context variable
	 * @return {@link ContextVariable} that exists under the given serviceName
	 *         currently
	 * @throws ContextVariableException
	 *             in case varName already exists or varName is null
	 */
	public ContextVariable createCustomContextVariable(MessageContext msgCtx, QName varName, String schemaType,
			boolean isReadonly, Serializable value) throws ContextVariableException {
		return createCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName, schemaType,
				isReadonly, value);
	};

	/**
	 * Create a custom context variable that is tied to a Service with a certain
	 * name
	 * 
	 * @param varName
	 *            {@link QName} of the context variable. Must not be null
	 * @param schemaType
	 *            {@link String} containing the SchemaType of the variable
	 * @param isReadonly
	 *            {@link boolean} that flags whether or not the variable is
	 *            writable
	 * @param value
	 *            {@link Serializable} value of the context variable
	 * @return {@link ContextVariable} that exists under the given serviceName
	 *         currently
	 * @throws ContextVariableException
	 *             in case varName already exists or varName is null
	 */
	public ContextVariable createCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varName,
			String schemaType, boolean isReadonly, Serializable value) throws ContextVariableException {
		return createCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName, schemaType,
				isReadonly, value);
	};

	/**
	 * Create a custom context variable that is tied to a Service with a certain
	 * name
	 * 
	 * @param varName
	 *            {@link QName} of the context variable. Must not be null
	 * @param schemaType
	 *            {@link String} containing the SchemaType of the variable
	 * @param isReadonly
	 *            {@link boolean} that flags whether or not the variable is
	 *            writable
	 * @param value
	 *            {@link Serializable} value of the context variable
	 * @return {@link ContextVariable} that exists under the given serviceName
	 *         currently
	 * @throws ContextVariableException
	 *             in case varName already exists or varName is null
	 */
	public ContextVariable createCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varName,
			String schemaType, boolean isReadonly, Serializable value) throws ContextVariableException {
		String serviceName = msgCtx.getServiceName();
		if (serviceName == null) {
			LOG_RES.logger().error("0050.0311", new Object[] { varName });
			throw new ContextVariableException(this.getClass(), "0050.0311", varName);
		}

		return createCustomContextVariable(serviceName, msgCtx, varName, schemaType, isReadonly, value);
	};

	/**
	 * Create a custom context variable that is tied to a Service with a certain
	 * name
	 * 
	 * @param serviceName
	 *            {@link String} that defines the name of the service you want to
	 *            create the variable for
	 * @param varName
	 *            {@link QName} of the context variable. Must not be null
	 * @param schemaType
	 *            {@link String} containing the SchemaType of the variable
	 * @param isReadonly
	 *            {@link boolean} that flags whether or not the variable is
	 *            writable
	 * @param value
	 *            {@link Serializable} value of the context variable
	 * @return {@link ContextVariable} that exists under the given serviceName
	 *         currently
	 * @throws ContextVariableException
	 *             in case varName already exists or varName is null
	 */
	public ContextVariable createCustomContextVariable(String serviceName, QName varName, String schemaType,
			boolean isReadonly, Serializable value) throws ContextVariableException {
		return createCustomContextVariable(serviceName, null, varName, schemaType, isReadonly, value);
	}

	/**
	 * Create a custom context variable that is tied to a Service with a certain
	 * name
	 * 
	 * @param serviceName
	 * @param varName
	 *            {@link QName} of the context variable. Must not be null
	 * @param schemaType
	 *            {@link String} containing the SchemaType of the variable
	 * @param isReadonly
	 *            {@link boolean} that flags whether or not the variable is
	 *            writable
	 * @param value
	 *            {@link Serializable} value of the context variable
	 * @return {@link ContextVariable} that exists under the given serviceName
	 *         currently
	 * @throws ContextVariableException
	 *             in case varName already exists or varName is null
	 */
	private ContextVariable createCustomContextVariable(String serviceName, MessageContextUtils.ContextWrapper msgCtx,
			QName varName, String schemaType, boolean isReadonly, Serializable value) throws ContextVariableException {
		ContextVariable ctxVar = null;
		Map<QName, ContextVariable> ctxMap = null;
		try {
			// prefix is allowed
			if ("".equals(varName.getPrefix())) {
				validateVarNameDecl(varName, false);
			} else {
				validateVarNameDecl(varName, true);
			}
	
			// With a message context the variable lives in that message's map, even when a service
			// name is known. Only the String overload stores it in the shared per-service map. The
			// duplicate check at 221 looks only at the chosen map.
			if (msgCtx != null)
				ctxMap = this.getCtxMap(msgCtx);
			else if (serviceName == null) {
				LOG_RES.logger().error("0050.0310", new Object[] { varName });
				throw new ContextVariableException(this.getClass(), "0050.0310", varName);			
			} else
				ctxMap = this.getCtxMap(serviceName);
			
			ctxVar = ctxMap.get(varName);
	
			if (ctxVar != null) {
				// we may not create a variable with the same name
				LOG_RES.logger().error("0050.0300", new Object[] { varName });
				throw new ContextVariableException(this.getClass(), "0050.0300", varName);
			}
	
			// Every custom variable is created with SESSION scope, whichever map it is stored in.
			ctxVar = new ContextVariable(varName, schemaType, isReadonly, ScopeType.SESSION, value);
			ctxMap.put(varName, ctxVar);
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0312", new Object[] { varName, e.getMessage() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0312", new Object[] { varName, e.getMessage() },
					e);
		}		

		return ctxVar;
	}

	/**
	 * Remove a custom {@link ContextVariable} from the MessageContext
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} to nuke the context var from. Must not be
	 *            null
	 * @param varName
	 *            {@link QName} of the custom {@link ContextVariable} to remove
	 * @return {@link ContextVariable} that was removed. null in case the
	 *         {@link ContextVariable} was not found
	 */
	public ContextVariable removeCustomContextVariable(MessageContext msgCtx, QName varName)
			throws ContextVariableException {
		return removeCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName);
	}

	/**
	 * Remove a custom {@link ContextVariable} from the MessageContext
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} to nuke the context var from. Must not be
	 *            null
	 * @param varName
	 *            {@link QName} of the custom {@link ContextVariable} to remove
	 * @return {@link ContextVariable} that was removed. null in case the
	 *         {@link ContextVariable} was not found
	 */
	public ContextVariable removeCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varName)
			throws ContextVariableException {
		return removeCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName);
	}

	/**
	 * Remove a custom {@link ContextVariable} from the MessageContext
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} to nuke the context var from Must not be
	 *            null
	 * @param varName
	 *            {@link QName} of the custom {@link ContextVariable} to remove
	 * @return {@link ContextVariable} that was removed. null in case the
	 *         {@link ContextVariable} was not found
	 */
	public ContextVariable removeCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varName)
			throws ContextVariableException {
		ContextVariable ctxVar = null;
		try {
			// Validation as custom rejects any name without a prefix and namespace URI. Built-in
			// variables therefore cannot be removed here.
			validateVarNameDecl(varName, true);
			Map<QName, ContextVariable> ctxMap = this.getCtxMap(msgCtx);

			ctxVar = ctxMap.remove(varName);

			if (ctxVar == null) {
				LOG_RES.logger().trace("0050.0301", new Object[] { varName });
			}
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0313", new Object[] { varName, e.getMessage() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0313", new Object[] { varName, e.getMessage() },
					e);
		}
		return ctxVar;
	}

	/**
	 * remove all {@link ContextVariable}s of a certain service
	 * 
	 * @param serviceName
	 *            {@link String} name of the service whose variables are removed
	 */
	public void removeCustomContextVariables(String serviceName) throws ContextVariableException {
		try {
			// This empties the service's map but keeps it registered. For a service with no map,
			// an empty one is created first.
			Iterator<ContextVariable> ctxVarIt = this.getCtxMap(serviceName).values().iterator();
			while (ctxVarIt.hasNext()) {
				@SuppressWarnings("unused")
				ContextVariable ctxVar = ctxVarIt.next();
				ctxVarIt.remove();
			}
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0313", new Object[] { serviceName, e.getMessage() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0313",
					new Object[] { serviceName, e.getMessage() }, e);
		}
	}

	/**
	 * Create {@link MediatorContextVariable}s in the current
	 * {@link MessageContext}s context.
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} to store the context vars in
	 */
	public void createMediatorContextVariable(MessageContext msgCtx) throws ContextVariableException {
		createMediatorContextVariable(new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/**
	 * Create {@link MediatorContextVariable}s in the current
	 * {@link MessageContext}s context.
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} to store the context vars in
	 */
	public void createMediatorContextVariable(org.apache.synapse.MessageContext msgCtx)
			throws ContextVariableException {
		createMediatorContextVariable(new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/**
	 * Create {@link MediatorContextVariable}s in the current
	 * {@link MessageContext}s context.
	 * 
	 * @param msgCtx
	 *            {@link MessageContextUtils.ContextWrapper} to store the context vars in
	 */
	public void createMediatorContextVariable(MessageContextUtils.ContextWrapper msgCtx) throws ContextVariableException {
		try {
			// This is called for its side effect: the first access creates the message map and
			// fills it with the built-in variables.
			getCtxMap(msgCtx);
		} catch (AxisFault af) {
			LOG_RES.logger().error("0050.0326", new Object[] { msgCtx, af.getMessage() }, af);
			throw new ContextVariableException(this.getClass(), "0050.0326", new Object[] { msgCtx, af.getMessage() },
					af);
		}
	}

	private void createMediatorContextVariable(MessageContextUtils.ContextWrapper msgCtx,
			Map<QName, ContextVariable> ctxMap) throws ContextVariableException {
		try {
			MediatorContextVariableType[] cannedVariables = MediatorContextVariableType.values();
			ContextVariable ctxVar = null;
			String varName = null;

			for (MediatorContextVariableType ctxVarType : cannedVariables) {
				QName varNameQ = ctxVarType.toQName();
				validateVarNameDecl(varNameQ, false);
				ctxVar = ctxMap.get(varNameQ);
				if (ctxVar == null) {
					ctxVar = new ContextVariable(ctxVarType, null);
					ctxMap.put(varNameQ, ctxVar);
				} else
					LOG_RES.logger().trace("0050.0302", new Object[] { varName });
			}
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0314", new Object[] { e.getMessage() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0314", new Object[] { e.getMessage() }, e);
		}
	}

	public QName getVarNameQ(String varName) throws ContextVariableException {
		QName varNameQ = null;
		String[] names = varName.split(":");
		int sz = names == null ? 0 : names.length;
		if (sz == 1) {
			varNameQ = new QName(varName);
		} else if (sz > 1) {
			// "mx:foo" becomes a QName in the namespace mapped to "mx", with local part "foo" and
			// prefix "mx". An unmapped prefix passes a null namespace URI, which QName stores as
			// the empty namespace. Parts after the second colon-separated part are ignored.
			String namespaceURI = nsMap.get(names[0]);
			varNameQ = new QName(namespaceURI, names[1], names[0]);
		}
		return varNameQ;
	}

	public String injectContextVariableValues(String srcString, MessageContextUtils.ContextWrapper msgCtx) {
		StringBuilder tgtString = injectContextVariableValues(
				new StringBuilder(srcString), msgCtx, false);
		return tgtString.toString();		
	}
	
	public StringBuilder injectContextVariableValues(StringBuilder tgtString, MessageContextUtils.ContextWrapper msgCtx, boolean translateNulls) {
		try {
			ContextVariable ctxVar = null;
			QName varName = null;
			Serializable varValue = null;
			String varValueStr = null;
			boolean complete = false;
			int fromIndex = 0;
			int pos = -1;
			
			do {
				pos = tgtString.indexOf(VAR_REFERENCE, fromIndex);
				if (pos < 0 ) {
					complete = true;
				}	
				else {
					varName = extractVarname(tgtString.toString(), pos);
					if (varName == null)
						fromIndex += VAR_REFERENCE.length();
					else {
						// The sizes below assume VAR_REFERENCE is one character. For "$mx:foo",
						// prefixSz is 2 and varNameSz is 2 + 2 + 3 = 7, covering "$", "mx", ":"
						// and "foo". For "$foo", varNameSz is 1 + 3 = 4.
						int prefixSz = varName.getPrefix() == null? 0 : varName.getPrefix().length();
						int varNameSz;
						if (prefixSz > 0) 
							// add reference char and COLON from $prefix:var syntax
							varNameSz = prefixSz + 2 + varName.getLocalPart().length();
						else
							// $var syntax -> only the reference char
							varNameSz = 1 + varName.getLocalPart().length();
						ctxVar = this.getContextVariable(msgCtx, varName);
						if (ctxVar == null) {
							// An unknown variable is either replaced by the text "null" or skipped
							// over, leaving the reference in place.
							if (translateNulls) {
								tgtString.replace(pos, pos + varNameSz, "null");
								fromIndex = pos + 4;
							} else
								fromIndex = pos + varNameSz;
						}
						else {
							//process [key]
							String keyName = null;
							int leftBracePos = pos + varNameSz;
							if (tgtString.length() > leftBracePos) {
								// A ']' directly after the name, without an opening '[', is
								// rejected like an unclosed key.
								if (tgtString.charAt(leftBracePos) == START_KEYNAME_IDENTIFIER) {
									int rightBracePos = tgtString.indexOf(new String(new char[] {STOP_KEYNAME_IDENTIFIER}), leftBracePos);
									if (rightBracePos > 0) {
										// This widens the replaced span to include the bracketed
										// key. For "$abc[k1]" at pos 0, leftBracePos is 4 and
										// rightBracePos is 7, so varNameSz grows from 4 to 8 and
										// keyName is "k1". indexOf returns -1 when no ']' follows,
										// which the test rejects.
										varNameSz += rightBracePos - leftBracePos + 1;
										keyName = tgtString.substring(leftBracePos+1, rightBracePos);
									} else {
										// key specification is not closed
										LOG_RES.logger().error("0050.0346", new Object[] { tgtString.toString() });
										throw new ContextVariableException(this.getClass(), "0050.0346", tgtString.toString());										
									}
								} else if (tgtString.charAt(leftBracePos) == STOP_KEYNAME_IDENTIFIER) {
									// closing bracket without opening one
									LOG_RES.logger().error("0050.0346", new Object[] { tgtString.toString() });
									throw new ContextVariableException(this.getClass(), "0050.0346", tgtString.toString());										
								}
							}
							
							// Custom variables hold their own value. Built-in ones are read
							// through the adapter with the optional key.
							if (ctxVar.isCustomVariable())
								varValue = ctxVar.getValue();
							else
								varValue = coreAdapter.getValue(ctxVar.getContextVariableType(), msgCtx, keyName);
							if (varValue == null) {
								if (translateNulls) {
									tgtString.replace(pos, pos + varNameSz, "null");
									fromIndex = pos + 4;
								} else
									fromIndex = pos + varNameSz;
							}
							else  {
								varValueStr = varValue.toString();
								tgtString.replace(pos, pos + varNameSz, varValueStr);
								// Scanning resumes after the inserted value, so a "$" inside a
								// substituted value is never expanded in turn. After "null" is
								// inserted the scan resumes at pos + 4 for the same reason.
								fromIndex = pos + varValueStr.length();
							}
						}
					}
				}
			} while (!complete);
			return tgtString;
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0313", new Object[] { e.getMessage(), tgtString.toString() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0313", new Object[] { e.getMessage(), tgtString.toString() }, e);
		}
	};

	private QName extractVarname(String src, int referenceOperatorPos) {
		QName varNameQ = null;
		String prefix = null;
		String localPart = null;
		int len = src.length();
		int pos = referenceOperatorPos;
		int start = referenceOperatorPos + VAR_REFERENCE.length();
			
		// The scan starts on the reference character itself, because '$' passes
		// isJavaIdentifierPart. It stops at the first character that cannot be part of a Java
		// identifier, unless that character is a colon. Each colon makes the text between the
		// reference and the colon the prefix. For "$mx:foo bar" this gives prefix "mx" and local
		// part "foo".
		for (pos = referenceOperatorPos; pos < len; pos++) {
			char ch = src.charAt(pos);
			if (!Character.isJavaIdentifierPart(ch)) {
				if (ch != ':') {
					// finished - remaining is local part
					localPart = src.substring(start, pos);
					break;
				}
				
				prefix = src.substring(referenceOperatorPos + VAR_REFERENCE.length(), pos);
				start = pos + 1;
			}
		}

		if (localPart == null)
			localPart = src.substring(start);

		if (prefix == null)
			prefix = "";

		// A prefix not registered in nsMap yields null, and the caller then leaves the text
		// untouched. A reference without a prefix is resolved only by
		// MediatorFacade.getCoreContextVariableName.
		if (prefix.length() > 0) {
			String nsURI = nsMap.get(prefix);
			if (nsURI != null) 
				varNameQ = new QName(nsURI, localPart, prefix);
		} else {
				varNameQ = MediatorFacade.getCoreContextVariableName(localPart);
		}
		
		return varNameQ;
	}
	
	ContextVariable getContextVariable(MessageContext msgCtx, QName varNameQ) throws AxisFault {
		return getContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varNameQ);
	}
	
	ContextVariable getContextVariable(org.apache.synapse.MessageContext msgCtx, QName varNameQ) throws AxisFault {
		return getContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varNameQ);
	}
	
	ContextVariable getContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ) throws AxisFault {
		ContextVariable ctxVar = null;
		Map<QName, ContextVariable> ctxMap = null;
		
		// A wrapper around a null message context is rejected here, before any map is touched.
		if (msgCtx.isNull()) {
			LOG_RES.logger().error("0050.0303", new Object[] {});
			throw new ContextVariableException(this.getClass(), "0050.0303");			
		}

		// The message map is consulted first, so a message-level variable hides a service-level
		// variable of the same name.
		ctxVar = this.getCtxMap(msgCtx).get(varNameQ);
		if (ctxVar == null) {
			// Da wir im Ctx Map bei Services den Service-Namen verwenden, bekommen wir den hier:
			String serviceName = msgCtx.getServiceName();
			if (serviceName != null) {
				ctxMap = this.getCtxMap(serviceName);
				ctxVar = ctxMap.get(varNameQ);
			}
		}
		
		return ctxVar;
	}

	public String getContextVariableType(MessageContext msgCtx, QName varNameQ) {
		return getContextVariableType(new MessageContextUtils.ContextWrapper(msgCtx), varNameQ);
	}

	public String getContextVariableType(org.apache.synapse.MessageContext msgCtx, QName varNameQ) {
		return getContextVariableType(new MessageContextUtils.ContextWrapper(msgCtx), varNameQ);
	}

	public String getContextVariableType(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ) {
		String type = null;
		ContextVariable ctxVar = null;
		
		QName ctxVarNameQ = stripKeyFromQName(varNameQ);
		
		try {
			ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
			if (ctxVar != null)
				type = ctxVar.getSchemaType();
		} catch (AxisFault axisFault) {
		}

		return type;
	}

	private Map<QName, ContextVariable> getCtxMap(MessageContextUtils.ContextWrapper msgCtx) throws AxisFault {
		Map<QName, ContextVariable> ctxMap = null;
		
		// A null wrapper is reported with the same code as a wrapper holding a null context.
		if (msgCtx == null)	{
			LOG_RES.logger().error("0050.0303", new Object[] {});
			throw new ContextVariableException(this.getClass(), "0050.0303");			
		}

		// The per-message map is stored as a property of the message context under CTX_MAP_KEY.
		ctxMap = (Map<QName, ContextVariable>) msgCtx.getProperty(CTX_MAP_KEY);
		
		if (ctxMap == null) {
			// The new map is filled with every built-in MediatorContextVariableType before it is
			// stored. Every message map therefore holds the built-in variables. If filling fails,
			// nothing is attached to the message.
			ctxMap = new HashMap<QName, ContextVariable>();
			this.createMediatorContextVariable(msgCtx, ctxMap);
			msgCtx.setProperty(CTX_MAP_KEY, ctxMap);
		}
		return ctxMap;
	}

	private Map<QName, ContextVariable> getCtxMap(String serviceName) throws AxisFault {
		Map<QName, ContextVariable> ctxMap = null;
		// Service maps are keyed by "SERVICE" plus the service name, e.g. "SERVICEOrders". A
		// lookup for an unknown service creates and registers an empty map.
		String serviceKey = ScopeType.SERVICE.name() + serviceName; 
		
		if (serviceName == null) {
			LOG_RES.logger().error("0050.0318", new Object[] {});
			throw new ContextVariableException(this.getClass(), "0050.0318");			
		}

		synchronized (this.ctxVarServiceMap) {
			ctxMap = this.ctxVarServiceMap.get(serviceKey);
			if (ctxMap == null) {
				ctxMap = Collections.synchronizedMap(new HashMap<QName, ContextVariable>());
				this.ctxVarServiceMap.put(serviceKey, ctxMap);
			}
		}

		return ctxMap;
	}

	/**
	 * Get a {@link Set} with the names of all context variables currently
	 * defined.
	 * 
	 * @param serviceName
	 *            {@link String} that defines the name of a service in which context
	 *            you are currently running
	 *
	 * @return {@link Set} of the names of the context variables.
	 */
	public Set<QName> getCtxKeys(String serviceName) throws ContextVariableException {
		try {
			return this.getCtxMap(serviceName).keySet();
		} catch (AxisFault af) {
			LOG_RES.logger().error("0050.0325", new Object[] { serviceName, af.getMessage() }, af);
			throw new ContextVariableException(this.getClass(), "0050.0325",
					new Object[] { serviceName, af.getMessage() }, af);
		}
	}

	/**
	 * Get a {@link Set} with the names of all context variables currently
	 * defined.
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} Message Context in which you are currently
	 *            running
	 *
	 * @return {@link Set} of the names of the context variables.
	 */
	public Set<QName> getCtxKeys(MessageContext msgCtx) {
		return getCtxKeys(new MessageContextUtils.ContextWrapper(msgCtx));
	}


	/**
	 * Get a {@link Set} with the names of all context variables currently
	 * defined.
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} Message Context in which you are currently
	 *            running
	 *
	 * @return {@link Set} of the names of the context variables.
	 */
	public Set<QName> getCtxKeys(org.apache.synapse.MessageContext msgCtx) {
		return getCtxKeys(new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/**
	 * Get a {@link Set} with the names of all context variables currently
	 * defined.
	 * 
	 * @param msgCtx
	 *            {@link MessageContext} Message Context in which you are currently
	 *            running
	 *
	 * @return {@link Set} of the names of the context variables.
	 */
	public Set<QName> getCtxKeys(MessageContextUtils.ContextWrapper msgCtx) throws ContextVariableException {
		try {
			return this.getCtxMap(msgCtx).keySet();
		} catch (AxisFault af) {
			LOG_RES.logger().error("0050.0326", new Object[] { msgCtx, af.getMessage() }, af);
			throw new ContextVariableException(this.getClass(), "0050.0326", new Object[] { msgCtx, af.getMessage() },
					af);
		}
	}

	public Serializable getContextVariableValue(QName varName, MessageContext msgCtx) {
		return getContextVariableValue(varName, new MessageContextUtils.ContextWrapper(msgCtx));
	}

	public Serializable getContextVariableValue(QName varName, org.apache.synapse.MessageContext msgCtx) {
		return getContextVariableValue(varName, new MessageContextUtils.ContextWrapper(msgCtx));
	}

	public Serializable getContextVariableValue(QName varName, MessageContextUtils.ContextWrapper msgCtx) {
		return getContextVariableValue(varName, msgCtx, true);
	}

	public void copyContextVariables(MessageContextUtils.ContextWrapper srcMsgCtx, MessageContextUtils.ContextWrapper tgtMsgCtx)
			throws ContextVariableException {
		try {
			Map<QName, ContextVariable> ctxMap = this.getCtxMap(srcMsgCtx);
			// The target receives the source's map object itself, not a new map built here. Only
			// the properties that built-in variables are derived from are copied as well.
			tgtMsgCtx.setProperty(CTX_MAP_KEY, ctxMap);
			// also copy the properties the context variables are derived from
			for (ContextVariable var : ctxMap.values()) {
				MediatorContextVariableType contextVariableType = var.getContextVariableType();
				if (contextVariableType != null && contextVariableType.isDerivedFromProperty()) {
					String propertyName = contextVariableType.getPropertyName();
					// The property is cast to String. A value of another type raises
					// ClassCastException, which is wrapped into 0050.0328 by no branch.
					String propertyValueToSet = (String) srcMsgCtx.getProperty(propertyName);
					if (propertyValueToSet != null)
						tgtMsgCtx.setProperty(propertyName, propertyValueToSet);
				}
			}
		} catch (AxisFault af) {
			LOG_RES.logger().error("0050.0328", new Object[] { af.getMessage() }, af);
			throw new ContextVariableException(this.getClass(), "0050.0328", new Object[] { af.getMessage() },
					af);
		}
	}

	private Serializable getContextVariableValue(
			QName varNameQ, MessageContextUtils.ContextWrapper msgCtx, boolean ok2Log) {
		Serializable value = null;
		// keyName is null unless the local part carries a complete "[key]" suffix. Lookup always
		// uses the name without the key.
		String keyName = getKeyFromQName(varNameQ);
		QName ctxVarNameQ = stripKeyFromQName(varNameQ);

		try {
			ContextVariable ctxVar = this.getContextVariable(msgCtx, ctxVarNameQ);

			if (ctxVar == null) {
				if (ok2Log)
					LOG_RES.logger().trace("0050.0304", new Object[] { varNameQ });
			} else {
				value = ctxVar.getValue();
				// Only built-in variables fall back to the adapter when they hold no value. A
				// custom variable with no value yields null.
				if (value == null && !ctxVar.isCustomVariable())
					value = coreAdapter.getValue(ctxVar.getContextVariableType(), msgCtx, keyName);
			}
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0316", new Object[] { varNameQ, e.getMessage() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0316", new Object[] { varNameQ, e.getMessage() },
					e);
		}

		return value;
	}

	public void setContextVariableValue(QName varNameQ, Serializable value, MessageContext msgCtx) {
		setContextVariableValue(varNameQ, value, new MessageContextUtils.ContextWrapper(msgCtx));
	}

	public void setContextVariableValue(QName varNameQ, Serializable value, org.apache.synapse.MessageContext msgCtx) {
		setContextVariableValue(varNameQ, value, new MessageContextUtils.ContextWrapper(msgCtx));
	}

	public void setContextVariableValue(QName varNameQ, Serializable value, MessageContextUtils.ContextWrapper msgCtx) {
		String keyName = getKeyFromQName(varNameQ);
		QName ctxVarNameQ = stripKeyFromQName(varNameQ);
		try {
			ContextVariable ctxVar = this.getContextVariable(msgCtx, ctxVarNameQ);

			if (ctxVar == null) {
				LOG_RES.logger().trace("0050.0319", new Object[] { varNameQ });
			} else {
				// A read-only variable can still be set while its value is null, which makes it
				// write-once. Built-in variables go through the adapter together with the
				// bracketed key, if any.
				boolean ok2Modify =
						ctxVar.getValue() == null || 
						!ctxVar.isReadOnly();

				if (ok2Modify) {
					if (ctxVar.isCustomVariable()) 
						ctxVar.setValue(value);					
					else
						coreAdapter.setValue(ctxVar, value, msgCtx, keyName);
				} else {
					String isReadOnly = ctxVar.isReadOnly() + "";
					LOG_RES.logger().trace("0050.0305", new Object[] { varNameQ, isReadOnly });
				}
			}
		} catch (ContextVariableException ce) {
			throw ce;
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0317", new Object[] { varNameQ, value, e.getMessage() }, e);
			throw new ContextVariableException(this.getClass(), "0050.0317",
					new Object[] { varNameQ, value, e.getMessage() }, e);
		}
	}

	private void validateVarNameDecl(QName varNameQ, boolean isCustom) throws ContextVariableException {
		if (varNameQ == null) {
			LOG_RES.logger().error("0050.0306", new Object[] {});
			throw new ContextVariableException(this.getClass(), "0050.0306");			
		}

		String localPart = varNameQ.getLocalPart();
		// An empty local part is rejected with the same code as a null name.
		int len = (localPart == null) ?  0 : localPart.length();
		if (len > 0) {
			if (!Character.isJavaIdentifierStart(localPart.charAt(0))) {
				LOG_RES.logger().error("0050.0308", new Object[] { localPart });
				throw new ContextVariableException(this.getClass(), "0050.0308", localPart);
			}

			for (int idx = 1; idx < len; idx++) {
				if (!(Character.isJavaIdentifierPart(localPart.charAt(idx)))) {
					LOG_RES.logger().error("0050.0308", new Object[] { localPart });
					throw new ContextVariableException(this.getClass(), "0050.0308", localPart);
				}
			}
			
			// This separate test is needed because '$' passes both Java identifier checks above. A
			// name containing it would clash with the "$" reference syntax used during injection.
			if (localPart.indexOf(VAR_REFERENCE) > -1) {
				LOG_RES.logger().error("0050.0324", new Object[] { varNameQ });
				throw new ContextVariableException(this.getClass(), "0050.0324", varNameQ);				
			}

			if (isCustom) {
				if ("".equals(varNameQ.getPrefix())) {
					LOG_RES.logger().error("0050.0307", new Object[] { localPart });
					throw new ContextVariableException(this.getClass(), "0050.0307", localPart);
				}
				String nsURI = varNameQ.getNamespaceURI();
				int nsLen = (nsURI == null) ? 0 : nsURI.length();

				if (nsLen == 0) {
					LOG_RES.logger().error("0050.0307", new Object[] { localPart });
					throw new ContextVariableException(this.getClass(), "0050.0307", localPart);
				}
				
				// This records the prefix-to-namespace mapping of a declared custom name. Later
				// "$prefix:name" references then resolve in extractVarname and getVarNameQ.
				if (!nsMap.containsKey(varNameQ.getPrefix())) {
					nsMap.put(varNameQ.getPrefix(), nsURI);
				}				
			}
			else {
				// Built-in names must have no prefix, the counterpart of the custom rule above.
				if (!"".equals(varNameQ.getPrefix())) {
					LOG_RES.logger().error("0050.0309", new Object[] { localPart });
					throw new ContextVariableException(this.getClass(), "0050.0309", localPart);
				}
			}			
		} else {
			LOG_RES.logger().error("0050.0306", new Object[] {});
			throw new ContextVariableException(this.getClass(), "0050.0306");			
		}
	}
	
	private String getKeyFromQName(QName varNameQ) {
		String localName = varNameQ.getLocalPart();
		String keyName = null;

		// Only a '[' after at least one character marks a key. For "header[Accept]" the key is
		// "Accept". A '[' at index 0 or a missing ']' yields null.
		int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
		if (start > 0) {
			int stop = localName.indexOf(STOP_KEYNAME_IDENTIFIER, start);
			if (stop > 0)
				keyName = localName.substring(start+1, stop);
		}
		
		return keyName;
	}

	private QName stripKeyFromQName(QName varNameQ) {
		String newLocalName = null;
		String localName = varNameQ.getLocalPart();

		int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
		// This follows the same rule as getKeyFromQName, so "header[Accept]" becomes "header" and
		// the namespace and prefix are kept. Without a complete key the local part is returned
		// unchanged.
		if (start > 0) {
			int stop = localName.indexOf(STOP_KEYNAME_IDENTIFIER, start);
			if (stop > 0)
				newLocalName = localName.substring(0, start);
		}
		
		if (newLocalName == null)
			newLocalName = localName;
		
		return new QName(varNameQ.getNamespaceURI(), newLocalName, varNameQ.getPrefix());
	}

	public static boolean isElementReference(QName varNameQ) {
		boolean isElementReference = false;
		if (varNameQ != null) {
			// The test "> 0" matches the key detection in getKeyFromQName and stripKeyFromQName.
			isElementReference = (varNameQ.getLocalPart().indexOf(START_KEYNAME_IDENTIFIER) > 0); 
		}		
		return isElementReference;
	}
}
