/*
 * Locates mediators of a given type inside a service's mediation sequence so updaters can edit
 * them in place. Each single-result finder walks the mediator list in order and returns the first
 * match, or null when there is none. The auth-mode and HTTP-headers finders recurse depth-first
 * into nested list mediators, while the others look only at the top level. The invoke and XSLT
 * finders collect every matching mediator into a new list. They and the Kerberos finder compare
 * aliases through verifyAliasName, which decides whether a "${...}" wrapper must be removed first.
 */
package com.zallador.pg.update.endpoints;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.mediators.AuthModeMediator;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.mediators.IInvokeESBMediator;
import com.zallador.pg.mediators.IOutboundKerberosMediator;
import com.zallador.pg.mediators.MessageOutboundPolicyMediator;
import com.zallador.pg.mediators.routing.ContentMediator;
import com.zallador.pg.mediators.routing.ContextMediator;
import com.zallador.pg.mediators.xslt.XSLTMediator;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.AbstractListMediator;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.springframework.util.StringUtils;

public class MediatorsUtil
{
	/**
	 * Looks only at the direct children of the target in-line in-sequence, so a context mediator
	 * nested inside another list mediator is not found; the first one in list order wins.
	 */
	public static ContextMediator getContextMediatorFromService(DefaultService pgSer)
	{
		SequenceMediator targetInLineInSequence = pgSer.getTargetInLineInSequence();

		List<Mediator> list = targetInLineInSequence.getList();
		for (Mediator med : list)
		{
			if (med instanceof ContextMediator)
			{
				return (ContextMediator) med;
			}
		}

		return null;
	}

	/**
	 * Same top-level, first-match search as the context lookup, applied to the content routing
	 * mediator.
	 */
	public static ContentMediator getContentMediatorFromService(DefaultService pgSer)
	{
		SequenceMediator targetInLineInSequence = pgSer.getTargetInLineInSequence();

		List<Mediator> list = targetInLineInSequence.getList();
		for (Mediator med : list)
		{
			if (med instanceof ContentMediator)
			{
				return (ContentMediator) med;
			}
		}

		return null;
	}

	/**
	 * Not recursive: only the direct children of the given list are checked, so a send mediator
	 * inside a nested sequence or rule gives null here.
	 */
	public static SendMediator getSendMediator(AbstractListMediator m)
	{
		List<Mediator> list = m.getList();
		for (Mediator med : list)
		{
			if (med instanceof SendMediator)
			{
				return (SendMediator) med;
			}
		}
		return null;
	}

	public static AuthModeMediator getAuthModeMediator(AbstractListMediator alm)
	{
		List<Mediator> list = alm.getList();
		for (Mediator med : list)
		{
			// The type test comes before the list test, so a match that is itself a list mediator
			// is returned rather than searched.
			if (med instanceof AuthModeMediator)
			{
				return (AuthModeMediator) med;
			}
			else if (med instanceof AbstractListMediator)
			{
				// Depth-first: a hit anywhere inside this nested list is returned before later
				// siblings in the outer list are checked, and a null result lets the scan
				// continue.
				AuthModeMediator m = getAuthModeMediator((AbstractListMediator) med);
				if (m != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	public static HTTPHeadersMediator getHTTPHeadersMediator(AbstractListMediator alm)
	{
		List<Mediator> list = alm.getList();
		for (Mediator med : list)
		{
			if (med instanceof HTTPHeadersMediator)
			{
				return (HTTPHeadersMediator) med;
			}
			else if (med instanceof AbstractListMediator)
			{
				// Same depth-first search as the auth-mode lookup; a null from the nested list
				// lets the scan move on to the next sibling.
				HTTPHeadersMediator m = getHTTPHeadersMediator((AbstractListMediator) med);
				if (m != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Searches only one level into each top-level outbound-policy mediator and matches the alias
	 * exactly, with no "${}" wrapper to strip; the first match is returned.
	 */
	public static IOutboundKerberosMediator getOutboundKerberosMediators(SequenceMediator targetInLineInSequence,
			String aliasName)
	{
		List<Mediator> list = targetInLineInSequence.getList();

		for (Mediator med : list)
		{
			if (med instanceof MessageOutboundPolicyMediator)
			{
				ArrayList<Mediator> outboundPolicyMediators = ((MessageOutboundPolicyMediator) med).getMediators();

				for (Mediator outboundMed : outboundPolicyMediators)
				{
					if (outboundMed instanceof IOutboundKerberosMediator)
					{
						IOutboundKerberosMediator outboundKerberosMediator = (IOutboundKerberosMediator) outboundMed;
						// The null check keeps mediators without an alias out of the comparison,
						// and verifyAliasName also rejects an empty alias.
						if (outboundKerberosMediator.getAliasName() != null
								&& verifyAliasName(outboundKerberosMediator.getAliasName(), aliasName, false))
						{
							return outboundKerberosMediator;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns every top-level invoke mediator flagged as an alias whose "${name}" alias matches,
	 * in list order. When nothing matches, the result is an empty list, not null.
	 */
	public static List<IInvokeESBMediator> getInvokeESBMediator(SequenceMediator targetInLineInSequence, String aliasName)
	{
		List<IInvokeESBMediator> invokeESBMediators = new ArrayList<IInvokeESBMediator>();
		List<Mediator> list = targetInLineInSequence.getList();

		for (Mediator med : list)
		{
			if (med instanceof IInvokeESBMediator)
			{
				IInvokeESBMediator invokeESBMediator = (IInvokeESBMediator) med;
				if (invokeESBMediator.isAlias()
						&& verifyAliasName(invokeESBMediator.getAliasName(), aliasName, true))
				{
					invokeESBMediators.add((IInvokeESBMediator) med);
				}
			}
		}
		return invokeESBMediators;
	}

	/**
	 * Same collection rule as the invoke lookup, applied to XSLT mediators.
	 */
	public static List<XSLTMediator> getXSLTMediator(SequenceMediator targetInLineInSequence, String aliasName)
	{
		List<XSLTMediator> xsltMediators = new ArrayList<XSLTMediator>();
		List<Mediator> list = targetInLineInSequence.getList();

		for (Mediator med : list)
		{
			if (med instanceof XSLTMediator)
			{
				XSLTMediator xsltMediator = (XSLTMediator) med;
				if (xsltMediator.isAlias() && verifyAliasName(xsltMediator.getAliasName(), aliasName, true))
				{
					xsltMediators.add((XSLTMediator) med);
				}
			}
		}
		return xsltMediators;
	}

	// With isContainsDollar the mediator's alias is expected as "${name}" and its wrapper is stripped before comparing
	private static boolean verifyAliasName(String aliasNameFromMediator, String aliasName, boolean isContainsDollar)
	{
		// A null or empty name on either side is never a match.
		if (!StringUtils.isEmpty(aliasNameFromMediator) && !StringUtils.isEmpty(aliasName))
		{
			String verifyName = aliasNameFromMediator;
			if (isContainsDollar)
			{
				if (!aliasNameFromMediator.startsWith("$"))
				{
					return false;
				}
				// Drops the first two characters and the last one, so "${host}" becomes "host",
				// which is then compared case-sensitively with aliasName.
				verifyName = aliasNameFromMediator.substring(2, aliasNameFromMediator.length() - 1);
			}
			return aliasName.equals(verifyName);
		}
		return false;
	}

}
