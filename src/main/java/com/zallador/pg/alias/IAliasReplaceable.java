/*
 * Contract for an entity reporting whether it has aliases, and their names.
 */
package com.zallador.pg.alias;

import java.util.List;

public interface IAliasReplaceable {

    boolean isAliasPresent();

    List<String> getAliasNames();
}
