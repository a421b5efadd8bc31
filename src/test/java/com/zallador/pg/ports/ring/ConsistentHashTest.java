/*
 * Builds a ConsistentHash over nodes a, b and c, seen from node a, that places objects by hashCode
 * modulo 360 and copies nodes with REPLICA. For 200 keys it checks two distinct owners and one
 * tertiary node outside them, and that each node leads some key. After c is removed, a and b own
 * every key and none is tertiary.
 */
package com.zallador.pg.ports.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.Test;

import com.zallador.pg.ports.RemotePortConfig;

/**
 * The data space's active ring (as the data space builds it) keeps each key on two distinct gateway nodes, the
 * others being its tertiary nodes, and moves keys off a node that leaves.
 */
public class ConsistentHashTest {

	/**
	 * Copies a node's name, host and port, with null as the fourth argument and the index as the
	 * fifth; a null node stays null.
	 */
	private static final BiFunction<Integer, RemotePortConfig, RemotePortConfig> REPLICA = (i, node) -> node == null
			? null : new RemotePortConfig(node.getNodeName(), node.getHost(), node.getPort(), null, i);

	/**
	 * A set drops duplicate names, so comparing its size with the list's size shows whether a node
	 * was listed twice.
	 */
	private static Set<String> names(java.util.Collection<RemotePortConfig> nodes) {
		return nodes.stream().map(RemotePortConfig::getNodeName).collect(Collectors.toSet());
	}

	@Test
	public void eachKeyHasTwoDistinctOwnersAndTheRestAreTertiary() {
		RemotePortConfig a = new RemotePortConfig("a", "h1", 1, "r");
		RemotePortConfig b = new RemotePortConfig("b", "h2", 2, "r");
		RemotePortConfig c = new RemotePortConfig("c", "h3", 3, "r");
		ConsistentHash<RemotePortConfig> ring = new ConsistentHash<>("a", Arrays.asList(a, b, c),
				obj -> Math.abs(Objects.hashCode(obj)) % 360, 10, 2, REPLICA);
		// getRemotes leaves out a, the node named as local.
		assertEquals(new HashSet<>(Arrays.asList("b", "c")), names(ring.getRemotes()));
		Set<String> primaries = new HashSet<>();
		for (int key = 0; key < 200; key++) {
			List<RemotePortConfig> owners = ring.getPrimaryAndSecondaryNodes("key" + key);
			Set<String> ownerNames = names(owners);
			assertEquals(2, owners.size());
			assertEquals(2, ownerNames.size());
			Set<String> tertiary = names(ring.getTertiaryNodes("key" + key));
			assertEquals(1, tertiary.size());
			assertFalse(ownerNames.contains(tertiary.iterator().next()));
			// Over the 200 keys, each of the three nodes must come first at least once.
			primaries.add(owners.get(0).getNodeName());
		}
		assertEquals(3, primaries.size());

		// Once c leaves, only a and b are left to own keys, so no key has a third node.
		ring.removeServiceNode(c);
		for (int key = 0; key < 200; key++) {
			assertEquals(new HashSet<>(Arrays.asList("a", "b")), names(ring.getPrimaryAndSecondaryNodes("key" + key)));
			assertEquals(0, ring.getTertiaryNodes("key" + key).size());
		}
	}
}
