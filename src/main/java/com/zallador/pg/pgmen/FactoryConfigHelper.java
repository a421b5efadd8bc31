/*
 * Lets callers replace the metric publisher that PgMenFactory.getPublisher hands out.
 */
package com.zallador.pg.pgmen;

public class FactoryConfigHelper {

    private FactoryConfigHelper() {
        
    }

    public static void setPublisher(IMetricQueue inPublisher) {
        PgMenFactory.myPublisher = inPublisher;
    }
}
