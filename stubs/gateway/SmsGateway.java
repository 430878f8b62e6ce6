/* A stand-in for the HTTP SMS gateway, for local runs and tests only; it is not
   the real gateway and delivers nothing. One account, on this machine's loopback:
   /HTTPSMS takes messages and queues a delivery receipt for each destination (and
   an incoming message when the destination is the account's own number);
   /ClientDR/ClientDR hands the queue over and empties it.
   Run: java stubs/gateway/SmsGateway.java PORT USERNAME PASSWORD OWNNUMBER
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsGateway
{
	private final String username;
	private final String password;
	private final String ownNumber;
	private final List<String> queue = new ArrayList<String>();
	private int lastId = 0;

	private SmsGateway(String username, String password, String ownNumber)
	{
		this.username = username;
		this.password = password;
		this.ownNumber = ownNumber;
	}

	/** Starts the stand-in on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, String username, String password,
			String ownNumber) throws IOException
	{
		SmsGateway gw = new SmsGateway(username, password, ownNumber);
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/HTTPSMS", gw::send);
		server.createContext("/ClientDR/ClientDR", gw::poll);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Stand-in SMS gateway listening on port " +
			server.getAddress().getPort());
	}

	private void send(HttpExchange ex) throws IOException
	{
		Map<String, String> q = query(ex);
		if (!authorised(q))
		{
			reply(ex, 401, null);
			return;
		}
		String s = q.getOrDefault("S", "");
		String da = q.getOrDefault("DA", "");
		String sa = q.getOrDefault("SA", "");
		String m = q.getOrDefault("M", "");
		if (!s.matches("[HSDM]") || da.isEmpty() || sa.isEmpty() || m.isEmpty())
		{
			reply(ex, 400, null);
			return;
		}
		String ur = q.getOrDefault("UR", "");
		long now = System.currentTimeMillis() / 1000;
		StringBuilder ok = new StringBuilder("OK");
		synchronized (this)
		{
			for (String dest : da.split(","))
			{
				int id = ++lastId;
				ok.append(' ').append(id);
				// id:source:destination:status:error code:date-time:user reference
				queue.add(id + ":" + sa + ":" + dest + ":1:0:" + now + ":" + ur);
				if (dest.equals(ownNumber))
				{
					// The phone sends the text back: -1:source:destination:DC:0 (skipped):date-time:UD:hex
					queue.add("-1:" + dest + ":" + sa + ":" + q.getOrDefault("DC", "")
						+ ":0:" + now + ":" + q.getOrDefault("UD", "") + ":" + hex(m));
				}
			}
		}
		if (q.containsKey("UR"))
			ok.append(" UR:").append(ur);
		reply(ex, 200, ok.toString());
	}

	private void poll(HttpExchange ex) throws IOException
	{
		if (!authorised(query(ex)))
		{
			reply(ex, 401, null);
			return;
		}
		StringBuilder out = new StringBuilder();
		synchronized (this)
		{
			out.append(queue.size());
			for (String record : queue)
				out.append('#').append(record);
			queue.clear();
		}
		reply(ex, 200, out.toString());
	}

	private boolean authorised(Map<String, String> q)
	{
		return username.equals(q.get("UN")) && password.equals(q.get("P"));
	}

	private static Map<String, String> query(HttpExchange ex)
		throws UnsupportedEncodingException
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return q;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq),
					URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-15"));
		}
		return q;
	}

	private static String hex(String text) throws UnsupportedEncodingException
	{
		StringBuilder h = new StringBuilder();
		for (byte b : text.getBytes("ISO-8859-15"))
			h.append(String.format("%02X", b & 0xFF));
		return h.toString();
	}

	private static void reply(HttpExchange ex, int status, String line) throws IOException
	{
		byte[] body = line == null ? new byte[0] : (line + "\n").getBytes("ISO-8859-15");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}
}
