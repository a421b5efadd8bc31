/*
 * Declares the contract for a UDDI publisher component: connection settings with getters and
 * setters for user, protocol, host, port, timeout and root context, lifecycle hooks, clearing of
 * an in-memory password, and connectivity tests, one with no arguments and one taking explicit
 * credentials and address.
 */
package com.zallador.pg.pgmen.events.uddi;

public interface UddiPublisher {

    public static final String BEAN_NAME = "uddiPublisher";

    String getUsername();

    void setUsername(String username);

    String getProtocol();

    void setProtocol(String protocol);

    String getHostName();

    void setHostName(String hostName);

    int getUddiPort();

    void setUddiPort(int uddiPort);

    long getTimeout();

    void setTimeout(long timeout);

    void setRootContext(String rootContext);

    String getRootContext();

    void onInit() throws Exception;

    void init();

    void destroy();

    void clearInMemoryPassword();

    void test() throws Exception;

    /**
     * Test Uddi connectivity with uddi parameters
     *
     * @param username
     * @param password
     * @param hostName
     * @param uddiPort
     * @param protocol
     * @throws Exception
     */
    void test(String username, String password, String hostName, int uddiPort, String protocol) throws Exception;
}
