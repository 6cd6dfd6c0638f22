/*
 * STAND-IN for Aliyun OSS object storage, which can't be had here: a small working HTTP server,
 * written from OssUtil's calls, that serves a folder as a bucket's objects (the key is the path
 * inside the folder). The real aliyun-sdk-oss client talks to it; pointed at an end point such as
 * http://127.0.0.1:PORT it sends path-style requests, /bucket/key. Any bucket name is served.
 * Signatures are not checked.
 *
 *   java stubs/OssStub.java [port=18092] [folder=bucket]
 *
 *   HEAD /bucket/key          the object's size (doesObjectExist)
 *   GET  /bucket/key          the object (getObject)
 *   GET  /bucket/?prefix=P    the keys that start with P (listObjects: ListBucketResult), in
 *                             pages of max-keys (100 unless asked) after the key marker
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OssStub {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18092;
		Path folder = Paths.get(args.length > 1 ? args[1] : "bucket").toAbsolutePath();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				serve(exchange, folder);
			} catch (RuntimeException e) {
				answer(exchange, 500, "application/xml", error("InternalError", e.toString()));
			}
		});
		http.start();
		log("serving " + folder + " at http://127.0.0.1:" + port);
	}

	static void serve(HttpExchange exchange, Path folder) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
		String[] bucketAndKey = path.substring(1).split("/", 2);
		String bucket = bucketAndKey[0];
		String key = bucketAndKey.length > 1 ? bucketAndKey[1] : "";
		String method = exchange.getRequestMethod();
		log(method + " " + exchange.getRequestURI());
		exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
		if (key.isEmpty() && "GET".equals(method)) {
			answer(exchange, 200, "application/xml", list(folder, bucket, query(exchange, "prefix"), query(exchange, "marker"),
					query(exchange, "max-keys")));
			return;
		}
		Path file = folder.resolve(key).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			answer(exchange, 404, "application/xml", "HEAD".equals(method) ? null : error("NoSuchKey", key));
		} else if ("HEAD".equals(method)) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
			exchange.getResponseHeaders().set("Last-Modified", httpDate(file));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		} else if ("GET".equals(method)) {
			exchange.getResponseHeaders().set("Last-Modified", httpDate(file));
			answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
		} else {
			answer(exchange, 405, "application/xml", error("MethodNotAllowed", method));
		}
	}

	static byte[] list(Path folder, String bucket, String prefix, String marker, String maxKeys) throws IOException {
		String p = prefix == null ? "" : prefix;
		String after = marker == null ? "" : marker;
		int max = maxKeys == null ? 100 : Integer.parseInt(maxKeys);
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>")
				.append("<Name>").append(escape(bucket)).append("</Name><Prefix>").append(escape(p))
				.append("</Prefix><Marker>").append(escape(after)).append("</Marker><MaxKeys>").append(max)
				.append("</MaxKeys><Delimiter></Delimiter>");
		String last = null;
		boolean truncated = false;
		for (Path file : files) {
			String key = folder.relativize(file).toString().replace('\\', '/');
			// Only the prefix and the marker filter keys here. Any delimiter in the query is
			// ignored and no CommonPrefixes are returned, whereas OSS groups the keys that share
			// the delimiter.
			if (!key.startsWith(p) || key.compareTo(after) <= 0) {
				continue;
			} else if (max-- == 0) {
				truncated = true;
				break;
			}
			last = key;
			// The ETag is the file's size, so two objects of equal size share one ETag. OSS gives
			// a hash of the object's content instead.
			xml.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>")
					.append(isoDate(file)).append("</LastModified><ETag>\"").append(Files.size(file))
					.append("\"</ETag><Type>Normal</Type><Size>").append(Files.size(file))
					.append("</Size><StorageClass>Standard</StorageClass>")
					.append("<Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
		}
		xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
		if (truncated) {
			xml.append("<NextMarker>").append(escape(last)).append("</NextMarker>");
		}
		return xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String query(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	static byte[] error(String code, String message) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
				+ escape(message) + "</Message><RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>")
				.getBytes(StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String isoDate(Path file) throws IOException {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", file);
	}

	static String httpDate(Path file) throws IOException {
		return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", file);
	}

	static String format(String pattern, Path file) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, java.util.Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(Files.getLastModifiedTime(file).toMillis()));
	}

	static void log(String message) {
		System.out.println("[oss stub] " + message);
	}
}
