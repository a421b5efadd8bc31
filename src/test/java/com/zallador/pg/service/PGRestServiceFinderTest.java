/*
 * Fills a PGServicePathTrie with service names, keys, versions and base paths, then asks
 * PGRestServiceFinder to resolve request URLs under a directive prefix. The tests cover splitting
 * a URL into service, resource, query and fragment; choosing a version from the path or, without
 * one, by the pg.default.enable.oldVersion setting; and removing a version. The finder is never
 * handed the configurer, so that setting reaches it through shared state, and each test sets it
 * before relying on it.
 */
package com.zallador.pg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import com.zallador.pg.dispatch.PGServicePathTrie;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

/** A REST request URL is matched in the service path trie to the key of the virtual service that serves it. */
public class PGRestServiceFinderTest {

	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty trie.
	 */
	private final PGServicePathTrie tree = new PGServicePathTrie();

	private PGRestServiceFinder finder(String directive) {
		PGRestServiceFinder finder = new PGRestServiceFinder();
		finder.setServiceTree(tree);
		finder.setDirective(directive);
		return finder;
	}

	/**
	 * The value takes effect through postProcessBeanFactory, run here on an empty bean factory.
	 */
	private static void oldVersionByDefault(String value) {
		PGPropertyPlaceholderConfigurer configurer = new PGPropertyPlaceholderConfigurer();
		Properties props = new Properties();
		props.setProperty("pg.default.enable.oldVersion", value);
		configurer.setProperties(props);
		configurer.postProcessBeanFactory(new DefaultListableBeanFactory());
	}

	@Test
	public void splitsDirectiveServiceResourceQueryAndFragment() {
		tree.addToTrie("orders", "orders-key", null, null, null);
		// The last argument is the base path; the lookups below reach items under /api/v1 although
		// it is given with doubled and trailing slashes.
		tree.addToTrie("items", "items-key", null, null, "//api/v1/");
		// The URLs below start with /mediator, so this placeholder must resolve to that directive.
		PGRestServiceFinder finder = finder("${pg.mediator.directive}");

		// /mediator/orders/a/b?x=1#f splits into service path /orders, resource /a/b, query ?x=1
		// and fragment #f; the query and fragment keep their leading marks.
		ServiceFinderMatch match = finder.findServiceFromURL("/mediator/orders/a/b?x=1#f");
		assertEquals("orders-key", match.getServiceKey());
		assertEquals("/orders", match.getServicePath());
		assertEquals("/a/b", match.getResourcePath());
		assertEquals("?x=1", match.getQueryOption());
		assertEquals("#f", match.getFragmentOption());
		assertFalse(match.isVersionIncluded());

		match = finder.findServiceFromURL("/mediator/api/v1/items#top");
		assertEquals("items-key", match.getServiceKey());
		// With nothing after the service the resource path is /, and with no ? the query is null.
		assertEquals("/", match.getResourcePath());
		assertNull(match.getQueryOption());
		assertEquals("#top", match.getFragmentOption());

		// A different base path (v2 for v1) or an unknown service still gives a match, only with a
		// null key.
		assertNull(finder.findServiceFromURL("/mediator/api/v2/items").getServiceKey());
		assertNull(finder.findServiceFromURL("/mediator/unknown").getServiceKey());
		// A directive given plainly, without a placeholder, works the same way.
		assertEquals("orders-key", finder("ws").findServiceFromURL("/ws/orders").getServiceKey());
	}

	@Test
	public void versionInPathWinsElseOldOrLatestByConfiguration() {
		tree.addToTrie("orders", "k10", "v10", "10", null);
		tree.addToTrie("orders", "k9", "v9", "9", null);
		tree.addToTrie("orders", "k2", "v2", "2", null);
		PGRestServiceFinder finder = finder("mediator");

		ServiceFinderMatch match = finder.findServiceFromURL("/mediator/orders/v9/list");
		assertEquals("k9", match.getServiceKey());
		assertTrue(match.isVersionIncluded());
		assertEquals("/list", match.getResourcePath());

		// Without a version in the path, true picks the oldest (k2) and false the latest (k10);
		// since 10 comes after 9 and 2, versions are compared as numbers, not as text.
		oldVersionByDefault("true");
		assertEquals("k2", finder.findServiceFromURL("/mediator/orders/list").getServiceKey());
		oldVersionByDefault("false");
		assertEquals("k10", finder.findServiceFromURL("/mediator/orders/list").getServiceKey());
	}

	@Test
	public void removedVersionIsNoLongerAPathSegment() {
		tree.addToTrie("orders", "k1", "v1", "1", "/shop");
		tree.addToTrie("orders", "k2", "v2", "2", "/shop");
		// Removal takes the version name v2 and the base path with a trailing slash, unlike the
		// /shop given when adding.
		tree.removeFromTrie("orders", "v2", "/shop/");
		oldVersionByDefault("true");
		PGRestServiceFinder finder = finder("mediator");
		// With v2 removed, v2 is no longer read as a version: the request goes to the default k1
		// and v2 stays in the resource path.
		ServiceFinderMatch match = finder.findServiceFromURL("/mediator/shop/orders/v2/x");
		assertEquals("k1", match.getServiceKey());
		assertEquals("/v2/x", match.getResourcePath());
		assertFalse(match.isVersionIncluded());
		// v1 is still registered, so it is still read as a version segment.
		assertTrue(finder.findServiceFromURL("/mediator/shop/orders/v1").isVersionIncluded());
		oldVersionByDefault("false");
		assertEquals("the latest version left", "k1", finder.findServiceFromURL("/mediator/shop/orders/x").getServiceKey());
	}
}
