/*
 * Checks that ClientService, which sends each lookup to a FileTransferServer, returns the same
 * answers as IpService called directly in the same JVM. Class setup points the server port and the
 * client's target port at one free port, writes the sample data file, starts the server and waits
 * until it accepts connections. Before each test the cache is reloaded from that file, because
 * errorPaths clears it. Results are compared as strings, so objects without equals still compare.
 */
package cn.melneria.whoisfront.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.TestSupport;
import cn.melneria.whoisfront.publisher.CacheManager;
import cn.melneria.whoisfront.publisher.IpService;
import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTransferServer;
import cn.melneria.whoisfront.util.WhoisException;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ClientService through RequestClient and the server's FileTransferServer, against IpService in-process. */
public class ClientServiceTest {
	private static final ClientService client = ClientService.getInstance();
	private static final IpService server = IpService.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		int port = TestSupport.freePort();
		// Both ports are set before startup, so the server binds to the same port that
		// RequestClient dials.
		Config.FILE_TRANSFER_SERVER_SOCKET_PORT = port;
		Config.SERVER_SOCKET_PORT = String.valueOf(port);
		TestSupport.writeSampleZip(Config.GEN_MESSAGE_FILE_NAME);
		FileTransferServer.startup(false);
		// Waits up to 10 seconds for the port to accept a connection.
		assertTrue(TestSupport.waitFor(() -> TestSupport.listening(port), 10));
	}

	@Before
	public void loadSample() throws Exception {
		CacheManager.getInstance().startUpdateCache(Config.GEN_MESSAGE_FILE_NAME);
	}

	@Test
	public void everyLookupAnswersAsInProcess() throws Exception {
		// Every address is tried with no rep and with "gz", and at levels 0 to 3.
		for (String rep : new String[] { null, "gz" }) {
			for (String ip : new String[] { "220.181.112.143", "58.60.1.1", "8.8.8.8" }) {
				// String.valueOf turns null into "null", so a null result on both sides still
				// compares equal.
				assertEquals(String.valueOf(server.getIpObj(ip, rep)), String.valueOf(client.getIpObj(ip, rep)));
				for (int level = 0; level <= 3; level++) {
					assertEquals(server.getLocation(ip, rep, level), client.getLocation(ip, rep, level));
				}
			}
		}
		// One fixed answer is pinned here, so the test also fails if both sides go wrong in the
		// same way.
		assertEquals("北京市北京市朝阳区 电信", client.getLocation("220.181.112.143", null, 0));
		for (int code : new int[] { 1, 2, 440000 }) {
			assertEquals(server.getAreaListByCode(code).toString(), client.getAreaListByCode(code).toString());
		}
		assertEquals(server.getAreaByCode(110105).toString(), client.getAreaByCode(110105).toString());
		assertEquals(server.getRegionListBySite("site1").toString(), client.getRegionListBySite("site1").toString());
		assertEquals(server.getAreaListBySiteAndRegionCode("site1", "south").toString(),
				client.getAreaListBySiteAndRegionCode("site1", "south").toString());
		assertEquals(server.getRegionListBySiteAndAreaCode("site1", 440300).toString(),
				client.getRegionListBySiteAndAreaCode("site1", 440300).toString());
		for (String level : new String[] { "1", "2", "3" }) {
			HttpServletRequest request = TestSupport.coordinates("113.9,22.5", level, "gz");
			// One request object serves both calls; the proxy only reads its maps, so the second
			// call sees the same parameters.
			assertEquals(server.getLocationByAreaCoord(request), client.getLocationByAreaCoord(request));
		}
		assertEquals("广东省,440000;广州市,440100", client.getLocationByAreaCoord(TestSupport.coordinates("113.9,22.5", "2", "gz")));
		HttpServletRequest byParameter = TestSupport.request(Collections.singletonMap("ip", "58.60.1.1"),
				Collections.<String, String>emptyMap(), "127.0.0.1");
		assertEquals(server.getLocation(byParameter), client.getLocation(byParameter));
		// The first forwarded address is private, so the test also checks that the client sends
		// the same address choice as the server.
		HttpServletRequest forwarded = TestSupport.request(Collections.<String, String>emptyMap(),
				Collections.singletonMap("X-Forwarded-For", "192.168.0.9, 220.181.112.143"), "127.0.0.1");
		assertEquals(server.getIpObj(forwarded).toString(), client.getIpObj(forwarded).toString());
	}

	@Test
	public void errorPaths() throws Exception {
		String port = Config.SERVER_SOCKET_PORT;
		// A free port that nothing listens on makes any connection attempt fail. The first checks
		// must therefore throw before connecting.
		Config.SERVER_SOCKET_PORT = String.valueOf(TestSupport.freePort());
		try {
			// checked before any connection: no server listens on this port
			assertIllegal(() -> client.getIpObj("220.181.112", null));
			assertIllegal(() -> client.getLocation("a.b.c.d", null, 0));
			assertIllegal(() -> client.getRegionListBySite(" "));
			assertIllegal(() -> client.getAreaListBySiteAndRegionCode("site1", null));
			assertIllegal(() -> client.getAreaListByCode(3));
			// A valid address passes the checks, reaches the connection attempt, and fails with
			// GET_RESPONSE_FAIL.
			assertEquals(WhoisException.WHOIS_EXCEPTION_ID_GET_RESPONSE_FAIL,
					failure(() -> client.getIpObj("220.181.112.143", null)));
		} finally {
			// The port is restored in finally, so the call below and later tests reach the server
			// again.
			Config.SERVER_SOCKET_PORT = port;
		}
		// With the cache emptied, the server reports SERVER_NO_DATA. loadSample refills the cache
		// before the next test.
		CacheManager.getInstance().clearMem();
		assertEquals(WhoisException.WHOIS_EXCEPTION_ID_SERVER_NO_DATA,
				failure(() -> client.getLocation("220.181.112.143", null, AbstractService.AREA_LEVEL_1)));
	}

	/**
	 * A lookup that may throw the checked WhoisException, which standard functional interfaces do
	 * not allow.
	 */
	interface Lookup {
		Object run() throws WhoisException;
	}

	/**
	 * Only IllegalArgumentException is caught. A WhoisException propagates and fails the test.
	 */
	private static void assertIllegal(Lookup lookup) throws WhoisException {
		try {
			lookup.run();
			fail("no IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Returns the exception ID. A lookup that returns normally ends in AssertionError.
	 */
	private static String failure(Lookup lookup) {
		try {
			lookup.run();
		} catch (WhoisException e) {
			return e.getExceptionID();
		}
		throw new AssertionError("no WhoisException");
	}
}
