package com.zallador.apigateway.runtime.tracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The server log lines written during one span, in file order.
 */
public class ServerLogInfo {

	private final List<String> lines = new ArrayList<>();

	public void addLine(String line) {
		lines.add(line);
	}

	public List<String> getLines() {
		return lines;
	}
}
