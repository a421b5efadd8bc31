/*
 * Resolves GraphQL requests with the REST lookup, using gql as the directive prefix.
 */
package com.zallador.pg.dispatch;

/**
 * Service resolver for GraphQL
 *
 */
public class GraphQLServiceFinder extends RestServiceFinder {
	
    public static final String BEAN_NAME = "graphqlServiceFinder";

    public GraphQLServiceFinder() {
    	super("gql");
    }

}
