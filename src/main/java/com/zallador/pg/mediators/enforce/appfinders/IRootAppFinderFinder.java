package com.zallador.pg.mediators.enforce.appfinders;

/**
 * <p>
 * IRootAppFinderFinder - This interface has a bean name that can be used to reach the root
 * implementation of {@link AppFinderFinder}, which is initialized through {@link #init()}.
 * </p>
 * 
 * See Also : {@link AppFinderFinder}
 *
 */
public interface IRootAppFinderFinder extends AppFinderFinder
{
    /**
     * Bean name of the root implementation, which must match the name it is registered under.
     */
    public static final String BEAN_NAME = "rootAppFinderFinder";

    void init();
}
