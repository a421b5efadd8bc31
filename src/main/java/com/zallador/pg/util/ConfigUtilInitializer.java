/*
 * Prepares a test run: it locates the configured classpath directory and asserts that it exists
 * and is a directory. It then points several system properties at that directory before
 * initializing the ConfigUtil singleton.
 */
package com.zallador.pg.util;

import java.io.File;

import org.junit.Assert;

/**
 * Test helper that points the configuration system properties at a base
 * directory found on the classpath and initializes ConfigUtil.
 */
public class ConfigUtilInitializer {

    /**
     * Must be set through setConfigPath before init. It names a classpath resource; if none is
     * found, getResource returns null and init fails at once.
     */
    String configPath;

    private File baseDir;

    public void init() {
        baseDir = new File(getClass().getResource(configPath).getPath());
        Assert.assertTrue(baseDir.exists());
        Assert.assertTrue(baseDir.isDirectory());
        System.out.println("setting synapse home = "+baseDir.getAbsolutePath());
        // These system properties are JVM-wide and stay set for any later test in the same run.
        System.setProperty("synapse.home", baseDir.getAbsolutePath());


        File passManDir  = new File(baseDir, "resources");
        System.setProperty("com.webmethods.sc.config.configRoot", passManDir.getAbsolutePath());

        System.setProperty( "watt.app.dir", baseDir.getAbsolutePath() );
        // Unlike the other properties, this one is a relative path and is not joined with baseDir.
        System.setProperty("watt.security.keyStore.configDir","resources/security/keystore");
        System.setProperty( "axis2.repo", baseDir.getAbsolutePath() );

        ConfigUtil.getInstance().init();
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }


}
