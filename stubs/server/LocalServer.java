package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's servers, which can't be had here, on 127.0.0.1:
 * - the analytics log server: /web_services/LogSession.aspx takes DataSenderService's body
 *   "UserId=...&...&SessionLog=<raw log>", keeps and prints the log and answers
 *   session_log_ok=true, or session_log_ok=false when UserId or SessionLog is missing;
 * - the game's web site: /<game>/<language>/dialog is the remote consent page.
 * Alone: java -cp target/classes server.LocalServer PORT
 */
public class LocalServer
{
	private static final String SESSION_LOG = "SessionLog=";

	private final HttpServer http;
	private final List<String> sessionLogs = new CopyOnWriteArrayList<>();

	private LocalServer(HttpServer http)
	{
		this.http = http;
	}

	// Port 0 takes a free one.
	public static LocalServer start(int port) throws IOException
	{
		LocalServer server = new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		server.http.createContext("/web_services/LogSession.aspx", server::logSession);
		server.http.createContext("/", server::site);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		LocalServer server = start(Integer.parseInt(args[0]));
		System.out.println("Listening on http://" + server.address());
	}

	// Host and port, e.g. "127.0.0.1:8080".
	public String address()
	{
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public List<String> sessionLogs()
	{
		return sessionLogs;
	}

	public void stop()
	{
		http.stop(0);
	}

	private void logSession(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// The log comes last and unencoded, so only what stands before it is split into fields.
		int logStart = body.indexOf(SESSION_LOG);
		String userId = null;
		for (String field : (logStart < 0 ? body : body.substring(0, logStart)).split("&"))
		{
			if (field.startsWith("UserId="))
				userId = field.substring("UserId=".length());
		}
		String log = logStart < 0 ? "" : body.substring(logStart + SESSION_LOG.length());
		boolean ok = userId != null && !userId.isEmpty() && !log.isEmpty();
		if (ok)
		{
			sessionLogs.add(log);
			System.out.println("Session log from " + userId + ": " + log);
		}
		respond(exchange, 200, "session_log_ok=" + ok);
	}

	private void site(HttpExchange exchange) throws IOException
	{
		String[] parts = exchange.getRequestURI().getPath().split("/");
		if (parts.length == 4 && parts[3].equals("dialog"))
			respond(exchange, 200, "<html><body><h3>" + parts[1] + "</h3><p>Consent dialog (" + parts[2]
					+ "): we and our partners use device identifiers for ads and analytics.</p></body></html>");
		else
			respond(exchange, 404, "Not found");
	}

	private static void respond(HttpExchange exchange, int code, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
