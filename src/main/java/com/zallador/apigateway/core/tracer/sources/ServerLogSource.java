/*
 * Gathers trace data for one correlation ID from two places: spans held by a manager bean obtained
 * from BeanConfigUtil, and lines in a server debug log file. getTraceTree and query go through the
 * manager. getTraceSpans scans the file, groups matching lines by a key found after the ID, and
 * turns each three-part key into a span. Nothing is kept between calls.
 */
package com.zallador.apigateway.core.tracer.sources;

import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.ServerLogInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.apigateway.runtime.tracer.TraceTree;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.tracer.IServerLogTraceSpanManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ServerLogSource implements TraceSource<ServerLogTraceSpan> {

	@Override
	public String getSourceId() {
		return "serverLogSource";
	}

	@Override
	public TraceTree getTraceTree(CorrelationIDInfo correlationIDInfo) {
		SimpleTraceTree traceTree = new SimpleTraceTree();

		// The bean is looked up by name and cast without a check on every call, so it must exist
		// under this name with this type.
		IServerLogTraceSpanManager serverLogTraceSpanManager = (IServerLogTraceSpanManager) BeanConfigUtil.getInstance().getBean("serverLogTraceSpanManager");

		Map<String, String> query = new HashMap<>();
		query.put("correlationID", correlationIDInfo.getCorrelationId());
		List<ServerLogTraceSpan> serverLogTraceSpans = serverLogTraceSpanManager.getServerLogTraceSpans(GatewayQueryHelper.buildKeyValueQuery(query));

		// A null result from the manager yields an empty tree rather than an exception.
		if (serverLogTraceSpans != null) {
			serverLogTraceSpans.forEach(serverLogTraceSpan -> {
				// The span's own ID is copied into its original-span-ID field before it joins the
				// tree.
				serverLogTraceSpan.setOriginalSpanId(serverLogTraceSpan.getSpanId());
				traceTree.addSpan(serverLogTraceSpan);
			});
		}

		return traceTree;
	}

	@Override
	public List<TraceSpan> getTraceSpans(CorrelationIDInfo correlationIDInfo) {
		List<TraceSpan> traceSpans = new ArrayList<>();

		// The path is the watt.debug.logfile system property, resolved against the working
		// directory.
		File file = new File(System.getProperty("user.dir"), System.getProperty("watt.debug.logfile"));
		Map<String, ServerLogInfo> serverLogInfos = new HashMap<>();

		try (Scanner scanner = new Scanner(file)) {
			// The ID is quoted so it matches literally. The greedy prefix settles on the last
			// occurrence of the ID that is followed by a colon and later a ']', and group 2 is the
			// text between that colon and the first ']' after it.
			Pattern pattern = Pattern.compile(".*(" + Pattern.quote(String.valueOf(correlationIDInfo.getCorrelationId())) + "):(.*?)].*");
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					//1 is the correlation ID
					String unterminatedTrace = matcher.group(2);
					// Example: group 2 'x:a~b~c' splits into 'x' and 'a~b~c', and 'a~b~c' becomes
					// the grouping key.
					String[] segments = unterminatedTrace.split(":");

					String origSpanId;
					//if the server log entry has correlationId:originalspanId set to it
					if (segments.length > 1) {
						origSpanId = segments[1];
					} else {
						//the first entry won't have an original span ID
						origSpanId = "log~root~first";
					}

					// Lines that share a key accumulate, in file order, in one ServerLogInfo.
					ServerLogInfo serverLogInfo = serverLogInfos.get(origSpanId);
					if (serverLogInfo == null) {
						serverLogInfo = new ServerLogInfo();
						serverLogInfos.put(origSpanId, serverLogInfo);
					}
					serverLogInfo.addLine(line);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is only printed, so no lines are grouped and the method returns an
			// empty list.
			e.printStackTrace();
		}
		serverLogInfos.forEach((k, v) -> {
			//we break the key into 3 sections with ~ as the separator
			String[] segments = k.split("~");
			// Keys without exactly three '~' parts are dropped together with their lines. The
			// fixed key 'log~root~first' passes, as 'log', 'root' and 'first'.
			if (segments.length == 3) {
				ServerLogTraceSpan serverLogTraceSpan = new ServerLogTraceSpan(v, segments[0], segments[1], segments[2]);
				// Every span carries the dates of the whole correlation ID, not times taken from
				// its own lines.
				serverLogTraceSpan.setStartDate(correlationIDInfo.getStartDate());
				serverLogTraceSpan.setEndDate(correlationIDInfo.getEndDate());
				traceSpans.add(serverLogTraceSpan);
			}
		});

		return traceSpans;
	}

	@Override
	public List<CorrelationIDInfo> query(GatewayQuery.RootQuery<ServerLogTraceSpan> query) {
		IServerLogTraceSpanManager serverLogTraceSpanManager = (IServerLogTraceSpanManager) BeanConfigUtil.getInstance().getBean("serverLogTraceSpanManager");

		// Selects entries that match the query
		List<ServerLogTraceSpan> events = serverLogTraceSpanManager.getServerLogTraceSpans(query);

		// Gives one entry per span that has a correlation ID; repeated IDs are not merged.
		return events.stream()
				.map(ServerLogTraceSpan::getCorrelationID)
				.filter(Objects::nonNull)
				.map(CorrelationIDInfo::new)
				.collect(Collectors.toList());
	}

}
