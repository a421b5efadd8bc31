// Stands in for the host server's com.wm.util.B2BListResourceBundle: the base of the server's message bundles.
package com.wm.util;

import java.util.ListResourceBundle;

/**
 * A message bundle given as a table of {key, message}.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {
}
