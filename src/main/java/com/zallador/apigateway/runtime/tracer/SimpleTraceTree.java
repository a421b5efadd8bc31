package com.zallador.apigateway.runtime.tracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A trace tree held in memory. sequence() arranges the spans: a span goes under the span named
 * as its parent (a span whose parent is unknown is a root), siblings follow their previous-span
 * links, and a span whose id is already taken goes under the first span with that id (so the
 * server log of a step is shown beneath it). flatten() then lists the spans depth first.
 */
public class SimpleTraceTree implements TraceTree {

	private final List<TraceSpan> spans = new ArrayList<>();
	private List<Node> roots;

	public void addSpan(TraceSpan span) {
		spans.add(span);
		roots = null;
	}

	@Override
	public List<TraceSpan> getSpans() {
		return Collections.unmodifiableList(spans);
	}

	/**
	 * Adds the spans of the other tree to this one.
	 */
	public void merge(TraceTree traceTree) {
		if (traceTree != null) {
			for (TraceSpan span : traceTree.getSpans()) {
				addSpan(span);
			}
		}
	}

	public void sequence() {
		Map<String, Node> byId = new LinkedHashMap<>();
		List<Node> nodes = new ArrayList<>();
		List<Node> nested = new ArrayList<>();
		for (TraceSpan span : spans) {
			Node node = new Node(span);
			Node first = span.getSpanId() == null ? null : byId.get(span.getSpanId());
			if (first == null) {
				if (span.getSpanId() != null) {
					byId.put(span.getSpanId(), node);
				}
				nodes.add(node);
			} else {
				first.children.add(node);
				nested.add(node);
			}
		}
		List<Node> topLevel = new ArrayList<>();
		for (Node node : nodes) {
			Node parent = node.span.getParentId() == null ? null : byId.get(node.span.getParentId());
			if (parent == null || parent == node) {
				topLevel.add(node);
			} else {
				parent.children.add(node);
			}
		}
		for (Node node : nodes) {
			node.children = order(node.children);
		}
		for (Node node : nested) {
			node.children = order(node.children);
		}
		roots = order(topLevel);
	}

	public List<TraceLog> flatten() {
		if (roots == null) {
			sequence();
		}
		List<TraceLog> logs = new ArrayList<>();
		for (Node root : roots) {
			flatten(root, 0, logs);
		}
		return logs;
	}

	private static void flatten(Node node, int level, List<TraceLog> logs) {
		logs.add(new TraceLog(node.span, level));
		for (Node child : node.children) {
			flatten(child, level + 1, logs);
		}
	}

	/**
	 * Orders siblings along their previous-span links: first the spans whose previous span is not
	 * among the siblings, each followed by the chain of spans naming it as previous. Spans left
	 * over keep the order they were added in.
	 */
	private static List<Node> order(List<Node> siblings) {
		List<Node> remaining = new ArrayList<>(siblings);
		List<Node> ordered = new ArrayList<>();
		for (Node start : siblings) {
			if (!remaining.contains(start) || hasPrevious(start, siblings)) {
				continue;
			}
			Node current = start;
			while (current != null) {
				remaining.remove(current);
				ordered.add(current);
				current = next(current, remaining);
			}
		}
		ordered.addAll(remaining);
		return ordered;
	}

	private static boolean hasPrevious(Node node, List<Node> siblings) {
		String prev = node.span.getPrevSpanId();
		if (prev == null) {
			return false;
		}
		for (Node sibling : siblings) {
			if (sibling != node && prev.equals(sibling.span.getSpanId())) {
				return true;
			}
		}
		return false;
	}

	private static Node next(Node node, List<Node> candidates) {
		for (Node candidate : candidates) {
			if (node.span.getSpanId() != null && Objects.equals(node.span.getSpanId(), candidate.span.getPrevSpanId())) {
				return candidate;
			}
		}
		return null;
	}

	private static final class Node {
		private final TraceSpan span;
		private List<Node> children = new ArrayList<>();

		private Node(TraceSpan span) {
			this.span = span;
		}
	}

	/**
	 * One entry of a flattened trace: the span and its depth in the tree (0 for a root).
	 */
	public static class TraceLog {
		private final TraceSpan span;
		private final int level;

		public TraceLog(TraceSpan span, int level) {
			this.span = span;
			this.level = level;
		}

		public TraceSpan getSpan() {
			return span;
		}

		public int getLevel() {
			return level;
		}
	}

	/**
	 * A span that carries only its place in the tree, such as the root of a tracer session.
	 */
	public static class SimpleTraceSpan implements TraceSpan {
		private final String spanId;
		private final String parentId;
		private final String prevSpanId;

		public SimpleTraceSpan(String spanId, String parentId, String prevSpanId) {
			this.spanId = spanId;
			this.parentId = parentId;
			this.prevSpanId = prevSpanId;
		}

		@Override
		public String getSpanId() {
			return spanId;
		}

		@Override
		public String getParentId() {
			return parentId;
		}

		@Override
		public String getPrevSpanId() {
			return prevSpanId;
		}
	}
}
