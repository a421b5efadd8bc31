/*
 * Runs the server side of an NTLM or Negotiate handshake directly on the socket of the current
 * invocation. It writes a 401 challenge carrying the given WWW-Authenticate value or values, reads
 * the client's reply headers, and returns the trimmed Authorization value. canProcess uses the
 * same gate as the factory: it is off when watt.pg.disableNtlmAuthHandler is true, and otherwise
 * needs transparent mode plus an NTLM or Negotiate header. Both getHttpAuth overloads go through
 * getFromClient. needKeepAlive returns true because NTLM ties each handshake round to one
 * connection.
 */
package com.zallador.pg.handlers;

import com.zallador.pg.handlers.factory.PGNtlmAuthHandlerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.TransparentAuthHandler;
import com.wm.util.Config;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class PGNtlmAuthHandler implements TransparentAuthHandler {

	static final String NTLM = "NTLM";
	static final String NEGOTIATE = "Negotiate";

	public boolean canProcess(String authHdr) {

		boolean disableHandler = Config.getBooleanProperty(false, "watt.pg.disableNtlmAuthHandler");

		if (disableHandler) {
			return false;
		} else {
			// The check matches a substring, so a header such as "NTLM TlRM..." qualifies; authHdr
			// must not be null.
			return ((PGNtlmAuthHandlerFactory.isTransparentMode())
					&& ((authHdr.indexOf(NTLM) != -1)
							|| (authHdr.indexOf(NEGOTIATE) != -1)));
		}
	}

	public String getHttpAuth(String authHeader) {
		String response = null;
		response = getFromClient(authHeader, null);
		return response;
	}

	public String getHttpAuth(String authHeader, String nextHeader) {
		String response = null;
		response = getFromClient(authHeader, nextHeader);
		return response;
	}


	public boolean needKeepAlive() {
		return true;
	}

	public void tearDown() {
	}

	private String parseResponse(String response) {

		// For "...\r\nAuthorization: NTLM abc\r\n\r\n" the split gives two parts, and the text up
		// to the next newline, trimmed, is "NTLM abc". No occurrence of the marker, or more than
		// one, gives the empty string.
		String con[] = response.split("Authorization:");
		if (con.length == 2) {
			int i = con[1].indexOf('\n');
			String challengeresponse = con[1].substring(0, i);
			return challengeresponse.trim();
		}
		return "";

	}

	private String getFromClient(String authHeader, String nextHdr) {
		String responseFromClient = "";
		try {
			InvokeState is = InvokeState.getCurrentState();
			InputStream inputFromClient = is.getSocket().getInputStream();
			OutputStream outputToClient = is.getSocket().getOutputStream();

			BufferedInputStream bis = new BufferedInputStream(inputFromClient);
			OutputStreamWriter out = new OutputStreamWriter(outputToClient);
			PrintWriter pout = new PrintWriter(out);
			StringBuffer resToClient = new StringBuffer("HTTP/1.1 401 Unauthorized").append("\r\n").append(
					"Content-Type: text/html; charset=us-ascii");

			resToClient.append("\r\n").append("WWW-Authenticate: ").append(authHeader);

			// A second challenge is added only when the first is a bare scheme name, compared
			// without case, and nextHdr is not empty, so the client is offered both schemes.
			if ((authHeader.equalsIgnoreCase(NTLM) || authHeader.equalsIgnoreCase(NEGOTIATE)) && nextHdr != null && !"".equals(nextHdr)) {
				resToClient.append("\r\n").append("WWW-Authenticate: ").append(nextHdr);
			}
			resToClient.append("\r\n").append("Content-Length: 0").append("\r\n");
			// println appends the platform line separator after the final CRLF, and that closes
			// the header block with an empty line.
			pout.println(resToClient.toString());
			pout.flush();

			// Reads until the end of the header block or of the stream, at most 20000 bytes.
			byte b[] = new byte[20000];
			int total = 0;
			int n;
			// Each pass decodes the whole prefix read so far with the platform charset and checks
			// it again for a blank line.
			while (total < b.length && (n = bis.read(b, total, b.length - total)) != -1) {
				total += n;
				String soFar = new String(b, 0, total);
				if (soFar.indexOf("\r\n\r\n") != -1 || soFar.indexOf("\n\n") != -1) {
					break;
				}
			}
			String response = new String(b, 0, total);
			responseFromClient = parseResponse(response);

			// Bytes the client sent after the headers are read and dropped. available() counts
			// only bytes readable without blocking, so the loop ends once nothing more has arrived
			// after a 10 ms pause.
			while (bis.available() > 0) {
				byte remainBytes[] = new byte[bis.available()];
				bis.read(remainBytes);
				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is the empty string when the reply had no single Authorization header or when
		// any step threw and the trace was printed.
		return responseFromClient;
	}

}
