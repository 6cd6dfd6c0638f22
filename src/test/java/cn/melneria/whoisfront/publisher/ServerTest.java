/*
 * Drives the server through its whole life in one JVM, with steps run in name order. The steps
 * cover startup registration and the first pushed file, rejected and accepted pushes, connections
 * without a valid request, reload through StartupServlet, and shutdown. Class setup deletes the
 * data file, takes two free ports, and points the local file server, this host's ip_port
 * identifier and the distributor link at them before starting DistributorStub with the sample.
 * Every later step depends on the data file and cache that step1 leaves behind.
 */
package cn.melneria.whoisfront.publisher;

import static cn.melneria.whoisfront.TestSupport.listening;
import static cn.melneria.whoisfront.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.melneria.whoisfront.TestSupport;
import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTransferServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.DistributorStub;

/** The server in its container's order: start, pushes, reload over HTTP, shutdown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
	private static int port;
	private static Path dataFile = Paths.get(Config.GEN_MESSAGE_FILE_NAME);

	@BeforeClass
	public static void startDistributor() throws Exception {
		Files.createDirectories(dataFile.toAbsolutePath().getParent());
		// Deleting the file means step1 can only pass if the push really delivers it.
		Files.deleteIfExists(dataFile);
		port = TestSupport.freePort();
		int distributor = TestSupport.freePort();
		Config.FILE_TRANSFER_SERVER_SOCKET_PORT = port;
		// The "ip_port" form that FileTransferClient.extractHostIP splits.
		Config.REGISTER_LOCAL_HOST = "127.0.0.1_" + port;
		Config.REGISTER_SERVER_LINK = "http://127.0.0.1:" + distributor + "/distribute";
		// No delay and no OSS, so data can come only from the distributor's push.
		Config.DELAY_REGISTER_IN_SECOND = 0;
		Config.IS_USE_OSS_GET_IPFILE = false;
		DistributorStub.main(new String[] { String.valueOf(distributor), TestSupport.sample().toString() });
	}

	@Test
	public void step1StartupRegistersAndLoadsThePushedFile() throws Exception {
		new StartupServlet().init(null);
		assertTrue(DistributorStub.servers.contains(Config.REGISTER_LOCAL_HOST));
		// Loading happens after init returns, so the test polls for up to 30 seconds.
		assertTrue(waitFor(() -> CacheManager.getInstance().isHasData(), 30));
		assertArrayEquals(DistributorStub.zip(TestSupport.sample()), Files.readAllBytes(dataFile));
		assertEquals("北京市北京市朝阳区 电信", IpService.getInstance().getLocation("220.181.112.143", null, 0));
	}

	@Test
	public void step2PushFromAnotherHostIsDropped() throws Exception {
		byte[] before = Files.readAllBytes(dataFile);
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port,
				InetAddress.getByName("127.0.0.2"), 0)) {
			OutputStream out = socket.getOutputStream();
			out.write("put message file\n".getBytes());
			out.flush();
			// null means the server closed the connection without answering "ready".
			assertNull(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
		// Both the file and the answers are unchanged after the dropped push.
		assertArrayEquals(before, Files.readAllBytes(dataFile));
		assertEquals("北京市北京市朝阳区 电信", IpService.getInstance().getLocation("220.181.112.143", null, 0));
	}

	@Test
	public void step2bPushOverIpv6FromTheDistributorIsTaken() throws Exception {
		String distributor = Config.REGISTER_SERVER_LINK;
		// Only the host of the link is compared, so port 1 is never used, and a push from ::1
		// counts as coming from the distributor.
		Config.REGISTER_SERVER_LINK = "http://[::1]:1/distribute";
		try (Socket socket = new Socket(InetAddress.getByName("::1"), port)) {
			OutputStream out = socket.getOutputStream();
			out.write("put message file\n".getBytes());
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The exchange is: the request line, "ready", then the zip bytes, with output shutdown
			// marking the end of the file.
			assertEquals("ready", in.readLine());
			out.write(DistributorStub.zip(TestSupport.sample()));
			socket.shutdownOutput();
			// the server closes the connection once it has loaded the file
			assertNull(in.readLine());
		} finally {
			// The link is restored in finally, because step4's unregistration uses it.
			Config.REGISTER_SERVER_LINK = distributor;
		}
		assertEquals("北京市北京市朝阳区 电信", IpService.getInstance().getLocation("220.181.112.143", null, 0));
	}

	@Test
	public void step2cConnectionsWithoutAValidRequestAreClosed() throws Exception {
		int timeout = Config.SERVER_SOCKET_TIME_OUT_IN_MILLSECOND;
		// A short server time-out makes the case that sends nothing end quickly.
		Config.SERVER_SOCKET_TIME_OUT_IN_MILLSECOND = 500;
		try {
			// no request line, an unknown one, none before the read time-out
			for (String request : new String[] { "", "get nothing\n", null }) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					// The 5 second client time-out turns a server that never closes the connection
					// into a SocketTimeoutException, not a hang.
					socket.setSoTimeout(5000);
					if (request != null) {
						socket.getOutputStream().write(request.getBytes());
						socket.shutdownOutput();
					}
					// -1 means the server closed the connection without writing anything.
					assertEquals(-1, socket.getInputStream().read());
				}
			}
		} finally {
			Config.SERVER_SOCKET_TIME_OUT_IN_MILLSECOND = timeout;
		}
	}

	@Test
	public void step3ReloadOverHttp() throws Exception {
		// "start" reloads the cache and reports success. No parameter writes an empty body. With
		// the file moved away, the reload reports that nothing was updated.
		assertTrue(service("start").startsWith("Cache is updated at "));
		assertEquals("", service(null));
		Path moved = Files.move(dataFile, dataFile.resolveSibling("moved.zip"));
		try {
			assertTrue(service("start").startsWith("Cache is not updated at "));
		} finally {
			// The file is moved back in finally, because step4 and later runs expect it.
			Files.move(moved, dataFile);
		}
	}

	@Test
	public void step4ShutdownStopsTheServerAndUnregisters() throws Exception {
		assertTrue(listening(port));
		// The port is checked right after the call, so closing it must finish before
		// contextDestroyed returns. The thread then gets up to 5 seconds to end.
		new ShutdownWatchDog().contextDestroyed(null);
		assertFalse(listening(port));
		FileTransferServer.getServerThread().join(5000);
		assertFalse(FileTransferServer.getServerThread().isAlive());
		assertFalse(DistributorStub.servers.contains(Config.REGISTER_LOCAL_HOST));
	}

	private static String service(String startup) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The servlet is called directly with proxy objects, so it may use only getParameter,
		// getHeader, getRemoteAddr and getOutputStream.
		new StartupServlet().service(
				TestSupport.request(Collections.singletonMap(StartupServlet.HTTP_PARAMETER_STARTUP_FLAG, startup),
						Collections.<String, String>emptyMap(), "127.0.0.1"),
				TestSupport.response(body));
		return body.toString("UTF-8");
	}
}
