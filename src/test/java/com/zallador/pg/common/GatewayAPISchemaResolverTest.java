/*
 * Builds REST API definitions and raw schema strings, hands them to GatewayAPISchemaResolver and
 * checks the JSON it returns. One case sends a self-referring model through getJsonSchemaNode. The
 * other sends a literal schema string through resolveReferences.
 */
package com.zallador.pg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.RestAPI;

/**
 * JSON schemas of a REST API's definitions, with their references resolved, as the request and response validation
 * uses them.
 */
public class GatewayAPISchemaResolverTest {

	@Test
	public void aModelReferringToItselfResolvesToAFiniteSchema() {
		// Node is an object whose only property, next, refers back to Node, so expanding every
		// reference would never end.
		ModelImpl node = new ModelImpl();
		node.setType("object");
		node.setProperties(Collections.<String, Property>singletonMap("next", new RefProperty("#/definitions/Node")));
		RestAPI api = new RestAPI();
		api.setDefinitions(Collections.<String, Model>singletonMap("Node", node));
		JsonNode schema = GatewayAPISchemaResolver.getJsonSchemaNode("Node", api);
		// The first reference is expanded once, and the reference met inside that expansion stays
		// a $ref, which keeps the schema finite. path returns a missing node instead of null, so a
		// wrong shape fails the equality rather than throwing.
		assertEquals("#/definitions/Node", schema.path("properties").path("next").path("properties").path("next")
				.path("$ref").asText());
	}

	@Test
	public void aNestedObjectKeepsItsRequiredFields() {
		// Passed false as the second argument; the check is only that the inner object's required
		// array appears unchanged in the output.
		String resolved = GatewayAPISchemaResolver.resolveReferences("{\"type\":\"object\",\"properties\":{\"item\":"
				+ "{\"type\":\"object\",\"required\":[\"name\"],\"properties\":{\"name\":{\"type\":\"string\"}}}}}", false);
		assertTrue(resolved, resolved.contains("\"required\":[\"name\"]"));
	}
}
