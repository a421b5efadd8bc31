package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthorizationMediator;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * This class will create the {@link AuthorizationMediator} out of the XML
 * configuration.
 */

public class AuthorizationMediatorFactory implements MediatorFactory
{

	private static final QName AUTH_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "authorization");

	private static final QName TYPE_Q = new QName("type");

	private static final QName ATTR_NAME_Q = new QName("name");

	private static final QName USERS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "users");

	private static final QName GROUPS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "groups");

	private static final String TYPE_CONSUMERS = "consumers";

	private static final String TYPE_USERS = "users";

	AuthorizationMediator authMediator;
	
	/**
	 * This will create the {@link AuthorizationMediator} based on the
	 * configuration.
	 * 
	 * @param elem
	 *            The XML element.
	 * @param props
	 *            The properties map.
	 * @return The Authorization Mediator
	 */
	@Override
	public synchronized Mediator createMediator(final OMElement elem, final Properties props)
	{
		authMediator = null;

		// Only an authorization element builds a mediator; its manager comes from the
		// "authorizationManager" bean.
		if (elem != null && elem.getQName().equals(this.getTagQName()))
		{
			authMediator = new AuthorizationMediator();
                        
			authMediator.setAuthorizationManager((IAuthorizationManager) ConfigUtil.getInstance().getBean("authorizationManager"));

			final String name = elem.getAttributeValue(ATTR_NAME_Q);
			// An empty or missing name attribute leaves the mediator's name unset.
			if (StringUtils.isNotEmpty(name))
			{
				authMediator.setName(name);
			}

			final OMAttribute type = elem.getAttribute(TYPE_Q);
			// The type attribute is mandatory; without it deployment fails with 0070.0004.
			if (type == null)
			{
				throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS), "0070.0004");
			}

			final String typeVal = type.getAttributeValue();
			// Type values are compared case-sensitively, so "Users" or "CONSUMERS" fall through to
			// the 0070.0003 error.
			if (typeVal.equals(TYPE_CONSUMERS))
			{
                            // Consumer-application authorization needs no users or groups
                            // elements.
                            authMediator.setAuthAgainstConsumerApp(true);
			}
			else if (typeVal.equals(TYPE_USERS))
			{
				authMediator.setAuthAgainstConsumerApp(false);
				final OMElement userEl = elem.getFirstChildWithName(USERS_Q);
				final OMElement groupEl = elem.getFirstChildWithName(GROUPS_Q);
				// At least one of users or groups must be present, else 0070.0005; either one
				// alone is enough.
				if (userEl == null && groupEl == null)
				{
					throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS), "0070.0005");
				}
				processUserGroup(userEl, groupEl);
			}
			else
			{
				throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS), "0070.0003");
			}
                        
                        
		}
		return authMediator;
	}

	/**
	 * This is to extract the user and groups elements to set it to the
	 * Authorization Mediator.
	 * 
	 * @param userEl
	 *            The element having users
	 * @param groupEl
	 *            The element having groups
	 */

	private void processUserGroup(final OMElement userEl, final OMElement groupEl)
	{
		// Both elements hold comma-separated lists: "u1, u2,,u3" adds u1, u2 and u3, skipping the
		// empty entry and trimming each name.
		if (userEl != null)
		{
			String[] users = userEl.getText().split(",");
			for (String user : users)
			{
				if (StringUtils.isNotBlank(user))
				{
					authMediator.addUser(user.trim());
				}
			}
		}

		// Groups follow the same rules as users and go to a separate list.
		if (groupEl != null)
		{
			String[] groups = groupEl.getText().split(",");
			for (String group : groups)
			{
				if (StringUtils.isNotBlank(group))
				{
					authMediator.addGroup(group.trim());
				}
			}
		}
	}

	/**
	 * To obtain the tag name.
	 * 
	 * @return The QName instance of the tag name.
	 */

	@Override
	public QName getTagQName()
	{
		return AUTH_Q;
	}
}
