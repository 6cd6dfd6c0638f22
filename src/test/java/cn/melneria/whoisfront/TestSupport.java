/*
 * Test helpers shared by the test classes. They locate the sample data and zip it with
 * DistributorStub.zip, optionally after text edits. They also fake servlet requests and responses
 * with dynamic proxies, pick and probe ports, and poll a condition until a deadline.
 */
package cn.melneria.whoisfront;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.DistributorStub;

/** What the tests share: the sample data (stubs/sample), servlet requests, ports, waiting. */
public class TestSupport {

	public static Path sample() {
		// Maven sets basedir; without it the path resolves from the working directory.
		return Paths.get(System.getProperty("basedir", "."), "stubs", "sample");
	}

	/** The sample zipped as a data file, the way the distributor publishes it. */
	public static void writeSampleZip(String fileName) throws IOException {
		Path file = Paths.get(fileName).toAbsolutePath();
		// The parent folders are created so that a configured data file path works even when its
		// folder does not exist yet.
		Files.createDirectories(file.getParent());
		Files.write(file, DistributorStub.zip(sample()));
	}

	/** The sample zipped after each pair (text, replacement) of replacements is made in its files. */
	public static byte[] sampleZip(String... replacements) throws IOException {
		// The copy goes into a new temporary folder under the working directory and is not deleted
		// afterwards.
		Path copy = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "sample");
		for (Path file : Files.newDirectoryStream(sample())) {
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			for (int i = 0; i < replacements.length; i += 2) {
				// Pairs are applied in order, so a later pair also sees text an earlier one
				// inserted. An odd count makes replacements[i + 1] throw
				// ArrayIndexOutOfBoundsException.
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			Files.write(copy.resolve(file.getFileName()), text.getBytes(StandardCharsets.UTF_8));
		}
		return DistributorStub.zip(copy);
	}

	/** A request with these parameters and headers, from this remote address. */
	public static HttpServletRequest request(Map<String, String> params, Map<String, String> headers,
			String remoteAddr) {
		// Only three methods answer. Any other call throws UnsupportedOperationException, which
		// fails the test at once. A missing parameter or header gives null from the map.
		return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return params.get(args[0]);
					case "getHeader":
						return headers.get(args[0]);
					case "getRemoteAddr":
						return remoteAddr;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/** A coordinate lookup: coords, level and rep. */
	public static HttpServletRequest coordinates(String coords, String level, String rep) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("coords", coords);
		params.put("level", level);
		params.put("rep", rep);
		return request(params, Collections.<String, String>emptyMap(), "127.0.0.1");
	}

	/** A response whose body goes to out. */
	public static HttpServletResponse response(ByteArrayOutputStream out) {
		// Only write(int) is needed, and every byte goes straight to out.
		ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					// Calls other than getOutputStream, such as setting headers, throw.
					if (method.getName().equals("getOutputStream")) {
						return stream;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	public static int freePort() throws IOException {
		// Port 0 makes the operating system choose a free port. The socket is closed again before
		// the number is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static boolean listening(int port) {
		// A connection that succeeds means something is listening. Any IOException, refusal
		// included, counts as not listening.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The loop polls every 100 ms, up to seconds*10 times, so 10 seconds allows 100 sleeps.
		// The final check runs after the loop, so a condition that turns true on the last wait
		// still returns true.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
