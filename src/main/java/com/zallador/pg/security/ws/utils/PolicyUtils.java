/*
 * Helpers for Neethi policy trees. toString serializes any component to XML text.
 * addAssertionToFirstAlternative edits the normalized shape Policy → ExactlyOne → All in place.
 * getPolicyComponentOfType finds the first component of a given class, and
 * getPolicyComponentsOfType finds all of them. Both search depth-first through nested operators,
 * and the list version passes one shared result list through the private recursive helper.
 */
package com.zallador.pg.security.ws.utils;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.util.StAXUtils;
import org.apache.neethi.All;
import org.apache.neethi.Assertion;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyComponent;
import org.apache.neethi.PolicyOperator;

public final class PolicyUtils
{
	public static final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

	/**
	 * Returns "" for a null component or when writing fails. The writer is flushed before the
	 * buffer is read because buffered output might otherwise be missing. The bytes are turned into
	 * text with the platform default charset.
	 */
	public static String toString(PolicyComponent policy)
	{
		String policyStr = "";
		if (policy != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				XMLStreamWriter writer = StAXUtils.createXMLStreamWriter(baos);
				policy.serialize(writer);
				writer.flush();
				policyStr = baos.toString();
			}
			catch (XMLStreamException e)
			{
				logger.error("0010.0220", e);
			}
		}
		return policyStr;
	}

	/**
	 * Changes the policy only when its first child is an ExactlyOne whose first child is an All.
	 * Any other shape, for example a policy that is not normalized, is left unchanged without
	 * notice.
	 */
	public static void addAssertionToFirstAlternative(Policy policy, Assertion assertion)
	{
		if (policy != null && assertion != null)
		{
			PolicyComponent first = policy.getFirstPolicyComponent();
			if (first != null && first instanceof ExactlyOne)
			{
				PolicyComponent allComp = ((ExactlyOne) first).getFirstPolicyComponent();
				if (allComp != null && allComp instanceof All)
				{
					((All) allComp).addAssertion(assertion);
				}
			}
		}
	}

	/**
	 * Searches in pre-order and returns the first hit. For tree Policy[All[X], Y] with typeCls X,
	 * it descends into All and returns X before it looks at Y. A matching operator is returned as
	 * found, without descending into it. Null or empty input gives null.
	 */
	public static PolicyComponent getPolicyComponentOfType(PolicyOperator policy,
															Class<? extends PolicyComponent> typeCls)
	{
		PolicyComponent policyComp = null;
		if (policy != null && !policy.isEmpty())
		{
			List children = policy.getPolicyComponents();
			for (Object obj : children)
			{
				if (typeCls.isInstance(obj))
				{
					policyComp = typeCls.cast(obj);
					break;
				}
				else if (obj instanceof PolicyOperator)
				{
					policyComp = getPolicyComponentOfType((PolicyOperator) obj, typeCls);
					// stop at the first match found in a nested operator
					if (policyComp != null)
						break;
				}
			}
		}
		return policyComp;
	}

	/**
	 * Returns an empty list, never null, when there is nothing to match.
	 */
	public static List<PolicyComponent> getPolicyComponentsOfType(PolicyOperator policy,
																	Class<? extends PolicyComponent> typeCls)
	{
		List<PolicyComponent> comps = new ArrayList<PolicyComponent>();
		findPolicyComponentsOfType(policy, typeCls, comps);
		return comps;
	}

	/**
	 * Appends hits in document order. A component that matches is not searched further, so matches
	 * nested inside it are not collected.
	 */
	private static void findPolicyComponentsOfType(	PolicyOperator policy,
													Class<? extends PolicyComponent> typeCls,
													List<PolicyComponent> comps)
	{
		if (policy != null && !policy.isEmpty())
		{
			List children = policy.getPolicyComponents();
			for (Object obj : children)
			{
				if (typeCls.isInstance(obj))
				{
					comps.add(typeCls.cast(obj));
				}
				else if (obj instanceof PolicyOperator)
				{
					findPolicyComponentsOfType((PolicyOperator) obj, typeCls, comps);
				}
			}
		}
	}
}
