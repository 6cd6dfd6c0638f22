/*
 * STAND-IN for the distributor that Register_Server_Link names, which can't be had here: a small
 * working replacement written from this project's callers (RegisterServer, StartupServlet,
 * StartupForCs, FileTransferServer, ReceiveMessageFile). It publishes one data file: the text files
 * of a sample folder, zipped with the XML as first entry.
 *
 *   java stubs/DistributorStub.java [port=18091] [sample folder=stubs/sample]
 *
 * HTTP on 127.0.0.1:port, any path, parameters from the query or a form body:
 *   distribute=register&server=ip_port&fileflag=F&appname=A
 *     F is not the published FILE_FLAG: answers "started", then pushes the file to ip:port
 *     ("put message file", waits for "ready", sends the bytes, closes), retrying the connection;
 *     F is that FILE_FLAG: answers "not updated".
 *   distribute=shutdown&server=ip_port&appname=A: forgets that server and logs it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DistributorStub {
	public static final String STARTED = "Server is registered and started the message sending.";
	public static final String NOT_UPDATED = "Server is registered and not updated message sent.";

	/** Servers registered and not shut down, as ip_port. */
	public static final Set<String> servers = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
		Path sample = Paths.get(args.length > 1 ? args[1] : "stubs/sample");
		byte[] zip = zip(sample);
		String flag = fileFlag(sample);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			Map<String, String> p = params(exchange);
			String server = p.get("server");
			if ("register".equals(p.get("distribute")) && server != null) {
				servers.add(server);
				boolean send = !flag.equals(p.get("fileflag"));
				log("register " + server + " (" + p.get("appname") + ") fileflag=" + p.get("fileflag")
						+ (send ? ": pushing " + flag : ": up to date"));
				answer(exchange, 200, send ? STARTED : NOT_UPDATED);
				if (send) {
					new Thread(() -> push(server, zip)).start();
				}
			} else if ("shutdown".equals(p.get("distribute")) && server != null) {
				servers.remove(server);
				log("shutdown " + server + " (" + p.get("appname") + ")");
				answer(exchange, 200, "Server is unregistered.");
			} else {
				answer(exchange, 400, "Unknown request.");
			}
		});
		http.start();
		log("publishing " + sample + " (FILE_FLAG " + flag + ", " + zip.length + " bytes) at http://127.0.0.1:"
				+ port + "/distribute");
	}

	/** The folder's files zipped, the XML first, the others by name. */
	public static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Path file : files(folder)) {
				ZipEntry entry = new ZipEntry(file.getFileName().toString());
				// the file's own time, so the same folder always zips to the same bytes
				entry.setTime(Files.getLastModifiedTime(file).toMillis());
				out.putNextEntry(entry);
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static List<Path> files(Path folder) throws IOException {
		try (Stream<Path> list = Files.list(folder)) {
			return list.sorted(Comparator.comparing((Path f) -> !f.toString().endsWith(".xml"))
					.thenComparing(Comparator.naturalOrder())).collect(Collectors.toList());
		}
	}

	static String fileFlag(Path folder) throws IOException {
		String xml = new String(Files.readAllBytes(files(folder).get(0)), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<FILE_FLAG>(.*?)</FILE_FLAG>").matcher(xml);
		if (!m.find()) {
			throw new IOException("no FILE_FLAG in " + folder);
		}
		return m.group(1);
	}

	/** Sends the file to a FileTransferServer at ip_port, retrying the connection for 30 seconds. */
	static void push(String server, byte[] zip) {
		String host = server.substring(0, server.indexOf('_'));
		int port = Integer.parseInt(server.substring(server.indexOf('_') + 1));
		for (int i = 0; i < 60; i++) {
			try (Socket socket = new Socket(host, port)) {
				OutputStream out = socket.getOutputStream();
				out.write("put message file\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				if (!"ready".equals(reply)) {
					log("push to " + server + " refused: " + reply);
					return;
				}
				out.write(zip);
				out.flush();
				log("pushed " + zip.length + " bytes to " + server);
				return;
			} catch (IOException e) {
				sleep(500);
			}
		}
		log("push to " + server + " failed: no connection");
	}

	static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void log(String message) {
		System.out.println("[distributor stub] " + message);
	}
}
