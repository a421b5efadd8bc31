package com.zallador.pg.integration.deployment.model.aliases;

import com.zallador.pg.aliases.AliasTypes;

/** Class for holding all necessary information for removing an existing alias.*/
public class AliasRemoveRequest {

    private String key;
    private String name;
    /**
     * Type of the alias to remove. It is exposed through getAliasTypes/setAliasTypes and printed
     * as aliasType.
     */
    private AliasTypes types;

    /**
     * Gets key of the alias that has to be removed.
     *
     * @return the key to be removed
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets key of the alias to be removed.
     *
     * @param key
     *            the key to set for removal
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets the name of the alias that has to be removed.
     *
     * @return the alias name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the alias that has to be removed.
     *
     * @param inName
     *            the alias name
     */

    public void setName(final String inName) {
        name = inName;
        }

  public AliasTypes getAliasTypes() {
    return types;
  }

  public void setAliasTypes(AliasTypes types) {
    this.types = types;
  }

  //---------------------------------------------------------------------
	// identity methods
	//---------------------------------------------------------------------

	private static final String NL = System.getProperty("line.separator");

	/**
	 * Dumps key, name and type on separate lines with the platform line separator. The type prints
	 * through its toString, and null fields print as "null".
	 */
	public String inspect() {
		final StringBuilder buff = new StringBuilder("AliasRemoveRequest:");
		buff.append(NL).append("...aliasKey(").append(key).append(")");
		buff.append(NL).append("...aliasName(").append(name).append(")");
    buff.append(NL).append("...aliasType(").append(types).append(")");
		return buff.toString();
	}

}
