package com.zallador.pg.integration.deployment.model.aliases;

import com.zallador.pg.aliases.AliasTypes;

/** Class for holding all necessary information for adding a new alias,
 *  or updating an existing alias. The subclasses add what each type of alias holds. */
public class AliasUpdateRequest {

    private String key;
    private String name;
    private String description;
    /**
     * Type of the alias. It is exposed through getAliasTypes/setAliasTypes.
     */
    private AliasTypes types;

    /**
     * Gets the key the alias is deployed under.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key the alias is deployed under.
     *
     * @param key
     *            the key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets the name of the alias.
     *
     * @return the alias name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the alias.
     *
     * @param inName
     *            the alias name
     */
    public void setName(final String inName) {
        name = inName;
    }

    /**
     * Gets the description of the alias.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the alias.
     *
     * @param inDescription
     *            the description
     */
    public void setDescription(final String inDescription) {
        description = inDescription;
    }

    public AliasTypes getAliasTypes() {
        return types;
    }

    public void setAliasTypes(AliasTypes types) {
        this.types = types;
    }
}
