package com.zallador.pg.pgmen.cache;

import java.io.Serializable;

/**
 * Kinds of cache handled in this package, each named by a three-letter code; TEST serves unit
 * tests.
 */
public enum CacheTypes implements Serializable {
    
    /** Interval cache. */
    INC,
    /** Monitor alert cache */
    MAC,
    /** WebMethods consumer alias (also known as consumer id) cache */
    CCC,
    /** Virtual service cache */
    VSC,
    /** Cluster accessor cache */
    CAC,
    /** Cluster status cache */
    CSC,
    /** Runtime cache notifier **/
    RCN,

    /** Unit Test cache. */
    TEST;

}
