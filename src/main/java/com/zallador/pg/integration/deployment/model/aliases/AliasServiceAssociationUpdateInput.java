package com.zallador.pg.integration.deployment.model.aliases;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Update of one alias's association to a set of service names, with the modification time. Names
 * are kept in a HashSet, so duplicates collapse and insertion order is lost.
 */
public class AliasServiceAssociationUpdateInput {

	/**
	 * unique name of the alias for the association to be updated
	 */
  protected String aliasName;

	/**
	 * Unique names of the target services comprising the updated of the associations.
	 */
	protected Set<String> serviceNames;

	/**
     * date of the last modification
	 */
	protected XMLGregorianCalendar modified;

    /**
     * Gets the AliasName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAliasName() {
        return aliasName;
    }

    /**
     * Sets the value of the AliasName property.
     *
     * @param inName
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAliasName(final String inName) {
        aliasName = inName;
    }

		/**
		 * Gets a copy of the service names.
		 */
		public Collection<String> getServiceNames() {
			// Creates the backing set on first use, then returns a copy. Changes to the result do
			// not reach this object.
			ensureServiceNames();
			final HashSet<String> returnList = new HashSet<String>();
			returnList.addAll(serviceNames);
			return returnList;
		}

		public void setServiceNames(Collection<String> inList) {
			// Replaces the whole set, and null or empty input leaves an empty set. Elements are
			// copied unfiltered, unlike addServiceNames, which skips names failing
			// neitherNullNorEmpty.
			serviceNames = new HashSet<String>();
			if (neitherNullNorEmpty(inList)) {
				serviceNames.addAll(inList);
			}
		}

		/**
		 * Adds to the existing set. Names failing neitherNullNorEmpty are skipped, and repeats are
		 * absorbed by the set.
		 */
		public void addServiceNames(String...inNames ) {
			ensureServiceNames();
			for (final String nextName : inNames) {
				if (neitherNullNorEmpty(nextName)) {
					serviceNames.add(nextName);
				}
			}
		}

		/**
		 * Creates the set first so clearing never hits a null field. Afterwards getServiceNames
		 * returns an empty collection.
		 */
		public void clearServiceNames() {
			ensureServiceNames();
			serviceNames.clear();
		}

  /**
     * Gets the value of the ModifiedDate property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getModified() {
        return modified;
    }

    /**
     * Sets the value of the ModifiedDate property.
     *
     * @param inCal
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     */
    public void setModified(final XMLGregorianCalendar inCal) {
        modified = inCal;
    }

	//---------------------------------------------------------------------
	// identity methods
	//---------------------------------------------------------------------
	
	private static final String NL = System.getProperty("line.separator");
	
	public String inspect() {
		final StringBuilder buff = new StringBuilder("AliasServiceAssoicationUpdateInput:");
		buff.append(NL).append("...aliasName(").append(aliasName).append(")");
		buff.append(NL).append("...modifiedDate(").append(modified).append(")");
		
		// A null or empty set prints a single "NO service names!" line. Otherwise a count line is
		// followed by names in HashSet iteration order, not insertion order.
		if (neitherNullNorEmpty(serviceNames)) {
			buff.append(NL).append("...service names(").append(serviceNames.size()).append("):");
			for (final String nextName : serviceNames) {
				buff.append(NL).append("......").append(nextName).append(")");
			}
		} else {
			buff.append(NL).append("...NO service names!");
		}
		return buff.toString();
	}
	
	/**
	 * Lazily creates the set so accessors work before any setter has been called.
	 */
	private void ensureServiceNames() {
		if (serviceNames == null) {
			serviceNames = new HashSet<String>();
		}
	}

	/**
	 * Delegates to CollectionUtils. The String overload below is chosen for single names.
	 */
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
	
	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

}
