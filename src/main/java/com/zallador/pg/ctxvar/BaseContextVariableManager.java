package com.zallador.pg.ctxvar;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.exceptions.IContextVariableException;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.ApiConstants;
import com.zallador.pg.mediators.IContextVariableManager;
import com.zallador.pg.rest.RestMessageContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 * Manages context variables. Core and custom variables are kept per message
 * context; custom variables may also be kept per service.
 */
public class BaseContextVariableManager implements ApiConstants, IContextVariableManager {

	static final String VAR_REFERENCE = "$";

	private static BaseContextVariableManager me = null;
	// The context key is namespace qualified to avoid potential
	// collisions with other context objects stored in the MessageContext's
	// property map.
	static final String CTX_MAP_KEY = "mediator.ctxMap";
	static final String CUSTOM_VAR_RESOURCE_ID = "0300.0049";
	static final char START_KEYNAME_IDENTIFIER = '[';
	static final char STOP_KEYNAME_IDENTIFIER = ']';

	// Per class per classloader static variables
	protected final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(BaseContextVariableManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	// Class member variables
	private Map<String, String> nsMap = null;
	private Map<String, Map<QName, ContextVariable>> ctxVarServiceMap = null;
	private BaseContextVariableAdapter coreAdapter = null;

	/**
	 * Default constructor
	 */
	public BaseContextVariableManager() {
		nsMap = Collections.synchronizedMap(new HashMap<String, String>());
		// The empty prefix maps to the empty namespace, so unprefixed names resolve to no
		// namespace. The mx prefix is registered up front.
		nsMap.put("", "");
		nsMap.put("mx", "http://mediator.example/custom");
		ctxVarServiceMap = new HashMap<String, Map<QName, ContextVariable>>();
		coreAdapter = (BaseContextVariableAdapter) ConfigProvider.getInstance().getBeanProvider()
				.getBean("ContextVariableAdapter");
	}

	/**
	 * Use this method to access the singleton object, which is obtained from
	 * the bean provider on first use.
	 *
	 * @return CtxVarManager object.
	 */
	public static synchronized BaseContextVariableManager inst() {
		// Instances made through the public constructor keep their own maps; only this accessor
		// hands out one shared instance.
		if (me == null) {
			me = (BaseContextVariableManager) ConfigProvider.getInstance().getBeanProvider()
					.getBean("contextVariableManager");
		}
		return me;
	}

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	public ContextVariable createCustomContextVariable(final GatewayMessageContext msgCtx, QName varName,
			final String schemaType, final boolean isReadonly, final Serializable value) {
		final String serviceName = msgCtx.getServiceName();
		// Null serviceName is not allowed at this point.
		if (serviceName == null) {
			LOG_RES.logger().error("0300.0025", new Object[] { varName });
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0025", varName);
		}

		return createCustomContextVariable(serviceName, msgCtx, varName, schemaType, isReadonly, value);
	}

	public ContextVariable createCustomContextVariable(final String serviceName, QName varName, final String schemaType,
			final boolean isReadonly, final Serializable value) {
		return createCustomContextVariable(serviceName, null, varName, schemaType, isReadonly, value);
	}

	/**
	 * Creates a custom context variable. The variable is stored in the map of
	 * the message context if one is given, otherwise in the map of the service.
	 */
	private ContextVariable createCustomContextVariable(final String serviceName, final GatewayMessageContext msgCtx, QName varName,
			final String schemaType, final boolean isReadonly, final Serializable value) {
		ContextVariable ctxVar = null;
		Map<QName, ContextVariable> ctxMap = null;
		
		try {
			// Unprefixed names are validated as core names, which must have no prefix. Prefixed
			// names are validated as custom names, which need both a prefix and a namespace URI.
			if ("".equals(varName.getPrefix())) {
				validateVarNameDecl(varName, false);
			} else {
				validateVarNameDecl(varName, true);
			}

			// With a message context the variable goes into that context's map. The service name
			// is used only when no message context is given.
			if (msgCtx != null)
				ctxMap = getCtxMap(msgCtx);
			else {
				// Otherwise, use serviceName
				if (serviceName == null) {
					LOG_RES.logger().error("0300.0026", new Object[] { varName });
					throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
							this.getClass(), "0300.0026", varName);
				}
				ctxMap = getCtxMap(serviceName);
			}
			ctxVar = ctxMap.get(varName);

			// Duplicate names are rejected, not overwritten.
			if (ctxVar != null) {
				LOG_RES.logger().error("0300.0027", new Object[] { varName });
				throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
						this.getClass(), "0300.0027", varName);
			}

			// Custom variables are always created with SESSION scope, whichever map holds them.
			ctxVar = new ContextVariable(varName, schemaType, isReadonly,
					ScopeType.SESSION, value);
			ctxMap.put(varName, ctxVar);
		}  catch (Exception e) {
			// Context variable exceptions pass through unchanged so their message code is kept.
			// Any other failure is logged and wrapped under 0300.0028.
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			}
			LOG_RES.logger().error("0300.0028", new Object[] { varName, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0028", new Object[] { varName, e.getMessage() }, e);
		}

		return ctxVar;
	}

	public ContextVariable removeCustomContextVariable(final GatewayMessageContext msgCtx, QName varName) {
		ContextVariable ctxVar = null;

		try {
			// The name is validated as custom, so an unprefixed name is rejected. Only the message
			// context map is searched, not the service map, and a missing variable just returns
			// null.
			validateVarNameDecl(varName, true);
			final Map<QName, ContextVariable> ctxMap = getCtxMap(msgCtx);
			ctxVar = ctxMap.remove(varName);
			if (ctxVar == null) {
				LOG_RES.logger().trace("0300.0029", new Object[] { varName });
			}
		} catch (Exception e) {
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			}
			LOG_RES.logger().error("0300.0030", new Object[] { varName, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0030", new Object[] { varName, e.getMessage() }, e);
		}

		return ctxVar;
	}

	public void removeCustomContextVariables(final String serviceName) {
		try {
			// Get the context map.
			final Map<QName, ContextVariable> ctxMap = getCtxMap(serviceName);

			// Remove the map values.
			final Iterator<ContextVariable> ctxVarIt = ctxMap.values().iterator();
			// Empties the service's map, but the map itself stays registered under its service
			// key.
			while (ctxVarIt.hasNext()) {
				ctxVarIt.next();
				ctxVarIt.remove();
			}

		} catch (Exception e) {
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			}

			LOG_RES.logger()
					.error("0300.0030", new Object[] { serviceName, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0030", new Object[] { serviceName, e.getMessage() }, e);
		}
	}

	public void createMediatorContextVariable(final GatewayMessageContext msgCtx) {
		try {
			// Called only for its side effect of creating and seeding the map.
			getCtxMap(msgCtx);
		} catch (Exception e) {
			LOG_RES.logger().error("0300.0031", new Object[] { msgCtx, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0031", new Object[] { msgCtx, e.getMessage() }, e);
		}
	}

	/**
	 * Converts the supplied varName into a QName. A name of the form
	 * prefix:localName is qualified with the namespace registered for the
	 * prefix.
	 *
	 * @param varName
	 *            the variable name, optionally prefixed.
	 * @return the QName of the variable.
	 */
	public QName getVarNameQ(final String varName) {
		QName varNameQ = null;

		// Check if the name is a QName.
		final String[] names = varName.split(":");
		final int sz = names.length;
		if (sz == 1) { // simple name -- likely a core variable.
			varNameQ = new QName(varName);
		} else if (sz > 1) {
			final String namespaceURI = nsMap.get(names[0]);
			varNameQ = new QName(namespaceURI, names[1], names[0]);
		}

		return varNameQ;
	}

	public String injectContextVariableValues(final String srcString, final GatewayMessageContext msgCtx) {
		StringBuilder tgtString = new StringBuilder(srcString);
		tgtString = injectContextVariableValues(tgtString, msgCtx, false);

		return tgtString.toString();
	}

	/**
	 * Scans the supplied tgtString and replaces any references to context
	 * variable values that are embedded within it. The tgtString is modified
	 * in place.
	 *
	 * @param tgtString
	 *            the String containing possible context variables
	 * @param msgCtx
	 *            the saved GatewayMessageContext
	 * @param translateNulls
	 *            boolean translates null context var values with "null"
	 * 
	 * @return the injected targetString.
	 */
	public StringBuilder injectContextVariableValues(final StringBuilder tgtString,
			final GatewayMessageContext msgCtx,
			final boolean translateNulls) {
		try {
			ContextVariable ctxVar = null;
			QName varName = null;
			Serializable varValue = null;
			String varValueStr = null;
			int varNameSz = 0;
			int prefixSz = 0;
			boolean complete = false;
			int fromIndex = 0;
			int pos = -1;
			int leftBracePos = 0;
			int rightBracePos = 0;

			do {
				pos = tgtString.indexOf(VAR_REFERENCE, fromIndex);
				if (pos < 0) {
					complete = true;
				} else {
					varName = extractVarname(tgtString.toString(), pos);

					if (varName == null) {
						// Not a known variable reference; skip the reference operator.
						fromIndex += VAR_REFERENCE.length();
						continue;
					} 
					
					prefixSz = varName.getPrefix() == null ? 0 : varName.getPrefix().length();
					varNameSz = 0;
					if (prefixSz > 0) {
						// The consumed length counts the '$', the prefix, the ':' and the local
						// part, e.g. "$mx:count" is 1 + 1 + 2 + 5 = 9 characters.
						varNameSz = VAR_REFERENCE.length() + 1 +
						prefixSz + varName.getLocalPart().length();
					} else {
						varNameSz = VAR_REFERENCE.length() +
						varName.getLocalPart().length();
					}

					ctxVar = getContextVariable(msgCtx, varName);

					if (ctxVar == null) {
						if (translateNulls) {
							tgtString.replace(pos, pos + varNameSz, "null");
							// 4 is the length of the inserted text "null".
							fromIndex = pos + 4;
						} else {
							fromIndex = pos + varNameSz;
						}
					} else {
						String keyName = null;

						// An optional key name in brackets may directly follow the variable name.
						if (tgtString.length() > (pos + varNameSz)) {
							leftBracePos = pos + varNameSz;
							if (tgtString.charAt(leftBracePos) == START_KEYNAME_IDENTIFIER) {
								rightBracePos = tgtString.indexOf(
										String.valueOf(STOP_KEYNAME_IDENTIFIER), leftBracePos);
								// indexOf returns -1 when no ']' follows. A ']' that is found
								// always lies past the '[' and so is positive.
								if (rightBracePos <= 0) {
									LOG_RES.logger().error("0300.0034", new Object[] { tgtString.toString() });
									throw IExceptionProvider.inst().getException(
											IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, this.getClass(),
											"0300.0034", tgtString.toString());
								}
								// Widens the consumed length to cover the bracketed key. For
								// "$X[ab]" at position 0 the name covers 2 characters, '[' is at 2
								// and ']' at 5, so 4 more are added and the key is "ab".
								varNameSz += rightBracePos - leftBracePos + 1;
								keyName = tgtString.substring(leftBracePos + 1, rightBracePos);
							} else if (tgtString.charAt(leftBracePos) == STOP_KEYNAME_IDENTIFIER) {
								LOG_RES.logger().error("0300.0034", new Object[] { tgtString.toString() });
								throw IExceptionProvider.inst().getException(
											IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, this.getClass(),
											"0300.0034", tgtString.toString());
							}
						}

						/**
						 * Custom variables hold their value themselves; the
						 * values of standard context variables are obtained
						 * via the adapter.
						 */
						if (ctxVar.isCustomVariable()) {
							varValue = ctxVar.getValue();
						} else {
							varValue = coreAdapter.getValue(ctxVar.getContextVariableType(), msgCtx, keyName);
						}

						if (varValue == null) {
							if (translateNulls) {
								tgtString.replace(pos, pos + varNameSz, "null");
								fromIndex = pos + 4;
							} else {
								fromIndex = pos + varNameSz;
							}
						} else {
							varValueStr = varValue.toString();

							// Update the current caller string, i.e. replace variable
							// with value.
							tgtString.replace(pos, pos + varNameSz, varValueStr);

							// Scanning resumes after the inserted value, so a '$' inside a
							// substituted value is never expanded.
							fromIndex = pos + varValueStr.length();
						}
					}
				}
			} while (!complete);
		} catch (Exception e) {
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			} else {
				LOG_RES.logger().debug("0300.0023", new Object[] { e.getMessage(), tgtString.toString() }, e);
				throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
						this.getClass(), "0300.0023",
						new Object[] { e.getMessage(), tgtString.toString() }, e);
			}
		}

		return tgtString;
	}

	/**
	 * Looks up a context variable in the map of the message context and, if
	 * not found there, in the map of the message context's service.
	 */
	public ContextVariable getContextVariable(final GatewayMessageContext msgCtx, final QName varNameQ) {
		ContextVariable ctxVar = null;
		Map<QName, ContextVariable> ctxMap = null;

		if (msgCtx == null) {
			LOG_RES.logger().error("0300.0035", new Object[0]);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0035");
		}

		ctxMap = getCtxMap(msgCtx);

		// The message context map is searched first, so its variables shadow a service variable
		// with the same QName.
		ctxVar = ctxMap.get(varNameQ);

		if (ctxVar == null) {
			final String serviceName = msgCtx.getServiceName();
			if (serviceName != null) {
				ctxMap = getCtxMap(serviceName);
				ctxVar = ctxMap.get(varNameQ);
			}
		}
		return ctxVar;
	}

	public String getContextVariableType(GatewayMessageContext msgCtx, QName varNameQ) {
		String type = null;
		ContextVariable ctxVar = null;
		// Strip an appended key name before the lookup.
		QName ctxVarNameQ = stripKeyFromQName(varNameQ);
		ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
		if (ctxVar != null) {
			type = ctxVar.getSchemaType();
		}

		return type;
	}

	public Set<QName> getCtxKeys(GatewayMessageContext msgCtx) {
		try {
			// HashMap.keySet returns a view backed by the map, not a copy.
			return getCtxMap(msgCtx).keySet();
		} catch (Exception e) {
			LOG_RES.logger().error("0300.0031", new Object[] { msgCtx, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0031", new Object[] { msgCtx, e.getMessage() }, e);
		}
	}

	/**
	 * Copies the context variable map of srcMsgCtx into tgtMsgCtx. For
	 * variables derived from a message property, the property is copied too.
	 *
	 * @param srcMsgCtx
	 * @param tgtMsgCtx
	 */
	public void copyContextVariables(GatewayMessageContext srcMsgCtx, GatewayMessageContext tgtMsgCtx) {
		try {
			Map<QName, ContextVariable> ctxMap = getCtxMap(srcMsgCtx);
			// The target receives the source's map object, not a new map built from its entries.
			tgtMsgCtx.setProperty(CTX_MAP_KEY, ctxMap);
			 for(ContextVariable var : ctxMap.values()) {
				MediatorContextVariableType contextVariableType = var.getContextVariableType();
				if(contextVariableType != null && contextVariableType.isDerivedFromProperty()) {
					String propertyName = contextVariableType.getPropertyName();
					// The property value is cast to String. A value of any other type fails here
					// and is reported as 0300.0038.
					String propertyValueToSet = (String)srcMsgCtx.getProperty(propertyName);
					if(propertyValueToSet != null)
						tgtMsgCtx.setProperty(propertyName, propertyValueToSet);					
				}
			}

		} catch (Exception e) {
			LOG_RES.logger().error("0300.0038", new Object[] { e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0038", new Object[] { e.getMessage() }, e);
		}
	}

	/**
	 * Sets the value of an existing context variable. Read-only variables
	 * can only be set while their value is null.
	 * 
	 * @param varNameQ
	 *            the context var name.
	 * @param value
	 *            the value to set into the Context Var.
	 * @param msgCtx
	 */
	public void setContextVariableValue(final QName varNameQ,
			Serializable value,
			final GatewayMessageContext msgCtx) {

		boolean ok2Modify = true;
		ContextVariable ctxVar = null;
		String keyName = getKeyFromQName(varNameQ);
		QName ctxVarNameQ = stripKeyFromQName(varNameQ);
		try {
			ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
			if (ctxVar == null) {
				// Setting an unknown variable is not an error; it is only traced.
				LOG_RES.logger().trace("0300.0041", new Object[] { varNameQ });
			} else {
				// Check readonly.
				ok2Modify = (ctxVar.getValue() == null || !ctxVar
						.isReadOnly());

				if (ok2Modify) {
					if (ctxVar.isCustomVariable()) {
						// For schema type "int" the value goes through Integer.valueOf on its
						// string form. For example "42" becomes 42, while "4.2" fails and ends up
						// reported as 0300.0043.
						if ("int".equals(ctxVar.getSchemaType())) {
							value = evaluateToInt(value, varNameQ);
						}
						ctxVar.setValue(value);
					} else {
						coreAdapter.setValue(ctxVar, value, msgCtx, keyName);
					}
				} else {
					final String isReadOnly = String.valueOf(ctxVar.isReadOnly());
					LOG_RES.logger().trace("0300.0042", new Object[] { varNameQ, isReadOnly });
				}
			}
		} catch (Exception e) {
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			}
			LOG_RES.logger().error(
					"0300.0043",
					new Object[] { varNameQ, value, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0043", new Object[] {	varNameQ, value, e.getMessage() }, e);
		}
	}

	/**
	 * Returns true if the local part of varNameQ contains a key name in
	 * brackets.
	 */
	public static boolean isElementReference(final QName varNameQ) {
		boolean isElementReference = false;
		if (varNameQ != null) {
			// A '[' at position 0 does not count, since the key must follow a non-empty name.
			isElementReference = varNameQ.getLocalPart().indexOf(
					START_KEYNAME_IDENTIFIER) > 0;
		}
		return isElementReference;

	}

	/**
	 * Returns the key name part of a varNameQ enclosed by [ and ], or null if
	 * there is none.
	 */
	private String getKeyFromQName(final QName varNameQ) {
		final String localName = varNameQ.getLocalPart();
		String keyName = null;
		final int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
		if (start > 0) {
			final int stop = localName.indexOf(
					STOP_KEYNAME_IDENTIFIER, start);
			if (stop > 0) {
				keyName = localName.substring(start + 1, stop);
			}
		}
		return keyName;
	}

	private QName stripKeyFromQName(final QName varNameQ) {
		String newLocalName = null;
		final String localName = varNameQ.getLocalPart();
		final int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
		if (start > 0) {
			final int stop = localName.indexOf(
					STOP_KEYNAME_IDENTIFIER, start);
			if (stop > 0) {
				newLocalName = localName.substring(0, start);
			}
		}
		if (newLocalName == null)
			newLocalName = localName;
		return new QName(varNameQ.getNamespaceURI(), newLocalName, varNameQ
				.getPrefix());
	}

	private Integer evaluateToInt(final Serializable value, final QName varNameQ) {

		if (value == null) {
			return null;
		}

		Integer result = null;

		try {
			result = Integer.valueOf(value.toString());
		} catch (Exception e) {
			LOG_RES.logger().error("0300.0164", new Object[] { value, varNameQ });
			String msg = LOG_RES.getLocalizedMessage(
					"0300.0164", new Object[] { value, varNameQ });
			throw new RuntimeException(msg, e);
		}

		return result;
	}

	public Serializable getContextVariableValue(final QName varName, final MessageContext msgCtx) {
		return getContextVariableValue(varName, (GatewayMessageContext) msgCtx,
				true);
	}

	public Serializable getContextVariableValue(final QName varNameQ,
			final GatewayMessageContext msgCtx, final boolean ok2Log) {
		Serializable value = null;
		ContextVariable ctxVar = null;
		// For "X[k]" the key is "k" and the lookup uses "X". A name without a closing ']' is used
		// unchanged and gets no key.
		final String keyName = getKeyFromQName(varNameQ);
		final QName ctxVarNameQ = stripKeyFromQName(varNameQ);

		try {
			// Retrieve the context var from the message context.
			ctxVar = getContextVariable(msgCtx, ctxVarNameQ);

			if (ctxVar == null) {
				if (ok2Log) {
					LOG_RES.logger().trace("0300.0039", new Object[] { varNameQ });
				}
			} else {
				value = ctxVar.getValue();
				// Standard variables without a stored value are resolved via the adapter.
				if (value == null && !ctxVar.isCustomVariable()) {
					value = coreAdapter.getValue(ctxVar
							.getContextVariableType(),
							msgCtx, keyName);
				}
			}

		} catch (Exception e) {
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			}
			LOG_RES.logger().debug("0300.0040", new Object[] { varNameQ, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0040", new Object[] { varNameQ, e.getMessage() }, e);
		}

		return value;
	}

	/**
	 * Retrieves the context variable map of the message context, creating it
	 * with the mediator context variables if it does not exist yet.
	 */
	private Map<QName, ContextVariable> getCtxMap(final GatewayMessageContext msgCtx) {
		Map<QName, ContextVariable> ctxMap = null;

		if (msgCtx == null) {
			LOG_RES.logger().error("0300.0035", new Object[0]);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0035");
		}
		// The map is created lazily on first access and seeded with every mediator variable type,
		// so each message context gets the full set of core variables.
		ctxMap = (Map<QName, ContextVariable>) msgCtx.getProperty(CTX_MAP_KEY);
		if (ctxMap == null) {
			ctxMap = new HashMap<QName, ContextVariable>();

			this.createMediatorContextVariable(ctxMap);

			msgCtx.setProperty(CTX_MAP_KEY, ctxMap);
		}

		return ctxMap;
	}

	/**
	 * Retrieves the context variable map of the service, creating an empty one
	 * if it does not exist yet.
	 */
	private Map<QName, ContextVariable> getCtxMap(final String serviceName) {
		Map<QName, ContextVariable> ctxMap = null;
		// The key is built before the null check. String concatenation turns a null name into
		// "SERVICEnull" without failing, and the check below then rejects it.
		String serviceKey = ScopeType.SERVICE.name() + serviceName;

		
		if (serviceName == null) {LOG_RES.logger().error("0300.0036", new Object[0]);throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, this.getClass(),
					"0300.0036");}

		synchronized (ctxVarServiceMap) {
			ctxMap = ctxVarServiceMap
					.get(serviceKey);

			if (ctxMap == null) {
				ctxMap = Collections.synchronizedMap(new HashMap<QName, ContextVariable>());

				ctxVarServiceMap.put(serviceKey, ctxMap);
			}
		}

		return ctxMap;
	}

	public Set<QName> getCtxKeys(String serviceName) {
		try {
			return getCtxMap(serviceName).keySet();
		} catch (Exception e) {
			LOG_RES.logger().error("0300.0037", new Object[] { serviceName, e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0037", new Object[] { serviceName, e.getMessage() }, e);
		}
	}

	/**
	 * Extracts the ctxVar symbol starting at referenceOperatorPos.
	 * 		
	 * @param src
	 *            the String that may contain ctxVar reference.
	 * @param referenceOperatorPos
	 *            is the index in the src where the '$' occurs.
	 * @return returns the QName of varName as extracted from src, or null if
	 *         the prefix is unknown or the name is no core variable.
	 */
	private QName extractVarname(final String src,
			final int referenceOperatorPos) {
		QName varNameQ = null;
		String prefix = null;
		String localPart = null;
		int len = src.length();
		int start = referenceOperatorPos + 1;
		char ch = 0;

		// The scan starts on the '$' itself, which Character.isJavaIdentifierPart accepts. It
		// stops at the first character that cannot be part of an identifier. A
		// ':' makes everything between '$' and it the prefix, e.g. "$mx:count]" gives prefix "mx"
		// and local part "count".
		for (int pos = referenceOperatorPos; pos < len; pos++) {
			ch = src.charAt(pos);
			if (!Character.isJavaIdentifierPart(ch)) {
				if (ch == ':') {
					prefix = src.substring(referenceOperatorPos + 1, pos);

					start = pos + 1;
				}
				else {
					localPart = src.substring(start, pos);
					break;
				}
			}
		}

		if (localPart == null) {
			localPart = src.substring(start);
		}

		if (prefix == null) {
			prefix = "";
		}

		if (prefix.length() > 0) {
			final String nsURI = nsMap.get(prefix);
			if (nsURI != null) {
				varNameQ = new QName(nsURI, localPart, prefix);
			}
		}
		else {
			// NOTE: There is a possibility the localPart is not a core var but
			// that will be checked in a later set of validations.
			varNameQ = MediatorFacade.getCoreContextVariableName(localPart);

		}

		return varNameQ;
	}

	/**
	 * Adds the Mediator context variables to the supplied context map.
	 */
	private void createMediatorContextVariable(
			final Map<QName, ContextVariable> ctxMap) {
		try {
			final MediatorContextVariableType[] cannedVariables = MediatorContextVariableType
					.values();
			ContextVariable ctxVar = null;
			String varName = null;

			for (MediatorContextVariableType ctxVarType : cannedVariables) {
				final QName varNameQ = ctxVarType.toQName();
				validateVarNameDecl(varNameQ, false);

				// Entries already present are kept, so seeding never overwrites an existing
				// variable.
				ctxVar = ctxMap.get(varNameQ);
				if (ctxVar == null) {
					ctxVar = new ContextVariable(ctxVarType, null);

					ctxMap.put(varNameQ, ctxVar);
				}
				else {
					LOG_RES.logger().trace("0300.0032", new Object[] { varName });
				}
			}
		} catch (Exception e) {
			if (e instanceof IContextVariableException) {
				throw (RuntimeException) e;
			}

			LOG_RES.logger().error("0300.0033", new Object[] { e.getMessage() }, e);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0033", new Object[] { e.getMessage() }, e);
		}
	}

	private void validateVarNameDecl(final QName varNameQ, final boolean isCustom) {
		if (varNameQ == null) {
			LOG_RES.logger().error("0300.0044", new Object[0]);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0044");
		}

		// Validate the simple (non-QName) portion.
		final String localPart = varNameQ.getLocalPart();
		final int len = (localPart == null) ? 0 : localPart.length();
		if (len > 0) {
			// PROTOCOL_HEADERS and SOAP_HEADERS references are not plain
			// identifiers and are exempt from the identifier check.
			if (!(localPart.matches("^PROTOCOL_HEADERS\\[.+\\]") || localPart.matches("^SOAP_HEADERS\\[\\d+\\]"))) {
				if (!Character.isJavaIdentifierStart(localPart.charAt(0))) {
					LOG_RES.logger().error("0300.0045", new Object[] { localPart });
					throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
							this.getClass(), "0300.0045", localPart);
				}
					for (int idx = 1; idx < len; idx++) {
						if (!Character.isJavaIdentifierPart(localPart.charAt(idx))) {
							// String is not a valid variable name.
							LOG_RES.logger().error("0300.0045", new Object[] { localPart });
							throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
									this.getClass(), "0300.0045", localPart);
						}
					}
			}
			// Character.isJavaIdentifierPart accepts '$', so this separate check is what keeps the
			// reference operator out of names. It also applies to the exempt header forms.
			if (localPart.indexOf(VAR_REFERENCE) > -1) {
				// The variable name must not contain the reference operator.
				LOG_RES.logger().error("0300.0046", new Object[] { varNameQ });
				throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
						this.getClass(), "0300.0046", varNameQ);
			}

			if (isCustom) {
				// Check namespace prefix.
				if ("".equals(varNameQ.getPrefix())) {
					LOG_RES.logger().error("0300.0047", new Object[] { localPart });
					throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
							this.getClass(), "0300.0047", localPart);
				}

				final String nsURI = varNameQ.getNamespaceURI();
				final int nsLen = (nsURI == null) ? 0 : nsURI.length();
				if (nsLen == 0) {
					LOG_RES.logger().error("0300.0047", new Object[] { localPart });
					throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
							this.getClass(), "0300.0047", localPart);
				}

				if (!nsMap.containsKey(varNameQ.getPrefix())) {
					// Add namespace prefix to map.
					nsMap.put(varNameQ.getPrefix(), nsURI);
				}
			}
			else if (!"".equals(varNameQ.getPrefix())) {
				LOG_RES.logger().error("0300.0048", new Object[] { localPart });
				throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
						this.getClass(), "0300.0048", localPart);
			}

		}
		else {
			LOG_RES.logger().error("0300.0044", new Object[0]);
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION,
					this.getClass(), "0300.0044");
		}
	}
	@Override
	public StringBuilder injectContextVariables(MessageContext context, StringBuilder originalString) {
		try {
			String varValueStr = null;
			boolean complete = false;
			int fromIndex = 0;
			int pos = -1;

			do{
				pos = originalString.indexOf(VAR_REFERENCE, fromIndex);
				if (pos < 0) {
					complete = true;
				} else {
					String name = extractName(originalString.toString(), pos);
					if (name == null) {
						fromIndex += VAR_REFERENCE.length();
						continue;
					}
					
					varValueStr = extractValue(name, context);
					if (varValueStr == null) {
						// The replaced span is the '$' plus the name. Every '$' is replaced: an
						// unrecognized or empty name yields the text "null", e.g. "$ " becomes
						// "null ".
						originalString.replace(pos, pos + name.length() + 1, "null");
						fromIndex = pos + 4;
					} else {
						// Update the current caller string, i.e. replace variable
						// with value.
						originalString.replace(pos, pos + name.length() + 1, varValueStr);

						fromIndex = pos + varValueStr.length() ;
					}				
				}
					
			}while(!complete);
			return originalString;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Serializable getContextVariable(QName name, MessageContext context) {
		// Only the local part is used; the namespace of name is ignored.
		return extractValue(name.getLocalPart(), context);
	}

	private String extractValue(String name, MessageContext context) {
		if (name == null) {
			return null;
		}
		// SERVICE and SERVICE_NAME need a GatewayMessageContext, and OPERATION needs a
		// RestMessageContext. Any other context fails the cast, and injectContextVariables wraps
		// that error in a RuntimeException.
		switch (name) {
		case "SERVICE":
		case "SERVICE_NAME":
			return ((GatewayMessageContext) context).getServiceNameWithVersion();
		case "OPERATION":
			return ((RestMessageContext) context).getResourcePath();
		case "USER":
			return null;
		case "CONSUMER_APPLICATION":
			Application identifiedApp = (Application)context.getProperty("gateway.identifiedApplication");
			return identifiedApp == null ? null : identifiedApp.getName();
		case "CLIENT_IP":
		case "INBOUND_IP": 
			return (String) context.getProperty("REMOTE_ADDR");
		case "ROUTING_METHOD": 
			MethodType httpMethod = (MethodType) context.getProperty("HTTP_METHOD_OBJECT");
			return httpMethod.name();
		default:
			return null;
		}
	}

	private String extractName(String src,
			final int referenceOperatorPos) {


		String localPart = null;
		int len = src.length();
		int start = referenceOperatorPos + 1;
		char ch = 0;


		// This is the same scan as extractVarname without prefix handling, so a ':' ends the name,
		// e.g. "$CLIENT_IP:80" gives "CLIENT_IP".
		for (int pos = referenceOperatorPos; pos < len; pos++) {
			ch = src.charAt(pos);
			if (!Character.isJavaIdentifierStart(ch)) {
				localPart = src.substring(start, pos);
				break;
			} 
		}
		if (localPart == null) {
			localPart = src.substring(start);
		}
		return localPart;
	}

}
