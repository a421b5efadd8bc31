// Stands in for the host server's com.wm.util.coder.IDataJSONCoder: reads JSON into an IData.
package com.wm.util.coder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a JSON object into an IData: objects become IData, arrays of objects IData[], arrays of text String[],
 * other arrays Object[], text String, integers Long, other numbers Double, true/false Boolean, null null.
 */
public class IDataJSONCoder {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public IData decode(InputStream in) throws IOException {
		return toIData(MAPPER.readTree(in));
	}

	public IData decodeFromBytes(byte[] bytes) throws IOException {
		return toIData(MAPPER.readTree(bytes));
	}

	private static IData toIData(JsonNode node) throws IOException {
		if (node == null || !node.isObject()) {
			throw new IOException("JSON text is not an object");
		}
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			cursor.insertAfter(field.getKey(), toValue(field.getValue()));
		}
		cursor.destroy();
		return data;
	}

	private static Object toValue(JsonNode node) throws IOException {
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isObject()) {
			return toIData(node);
		}
		if (node.isArray()) {
			boolean objects = node.size() > 0;
			boolean texts = node.size() > 0;
			for (JsonNode item : node) {
				objects &= item.isObject();
				texts &= item.isTextual();
			}
			Object[] values = objects ? new IData[node.size()] : texts ? new String[node.size()] : new Object[node.size()];
			for (int i = 0; i < node.size(); i++) {
				values[i] = toValue(node.get(i));
			}
			return values;
		}
		if (node.isBoolean()) {
			return Boolean.valueOf(node.booleanValue());
		}
		if (node.isIntegralNumber()) {
			return Long.valueOf(node.longValue());
		}
		if (node.isNumber()) {
			return Double.valueOf(node.doubleValue());
		}
		return node.asText();
	}
}
