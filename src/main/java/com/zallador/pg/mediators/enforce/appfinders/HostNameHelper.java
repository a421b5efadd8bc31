package com.zallador.pg.mediators.enforce.appfinders;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Helper methods to work with host names.
 *
 */
public class HostNameHelper {

  private static final Pattern POSSIBLE_IP_PATTERN = Pattern.compile("([0-9]|\\.)*");

  /**
   * Provides fully qualified host name for the input host value.
   * The given host value could be a name or an IP.
   *
   * @param name - host name
   * @return fully qualified host name
   * @throws UnknownHostException is thrown for unresolvable hosts
   */
  public static String getFullQualifiedHostname(String name) throws UnknownHostException {
    InetAddress addr = InetAddress.getByName(name);
    String hostName = addr.getCanonicalHostName()
        .toLowerCase();
    return hostName;
  }

  /**
   * Checks if the value looks like IP address.
   * It does not mean it is a valid IP.
   *
   * @param value to check
   * @return <tt>true</tt> if value contains only numbers and dots, otherwise <tt>false</tt>
   */
  public static boolean isPossibleIP(String value) {
    return POSSIBLE_IP_PATTERN.matcher(value)
        .matches();
  }
}
