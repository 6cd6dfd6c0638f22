/*
 * Runs Config and WebConfig against a JNDI environment built here. The factory installed before
 * the tests returns a proxy Context whose lookups read the static map bound, so each test fills
 * bound and then reads the settings. A name that is not bound throws NameNotFoundException, as a
 * container would.
 */
package cn.melneria.whoisfront.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.melneria.whoisfront.WebConfig;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings from a container's JNDI environment (java:comp/env/) instead of the properties files. */
public class ConfigTest {
	/**
	 * Keys are full JNDI names with java:comp/env/ included. Ip2RegionTest fills this map too, so
	 * each test here clears it first.
	 */
	static final Map<String, Object> bound = new HashMap<String, Object>();

	/** A container's naming context, holding what bound holds. */
	public static class Environment implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> {
						// Only a String equal to a key matches, so a lookup by Name misses and
						// throws. Every method other than lookup returns null.
						if (method.getName().equals("lookup") && bound.containsKey(args[0])) {
							return bound.get(args[0]);
						} else if (method.getName().equals("lookup")) {
							throw new NameNotFoundException(String.valueOf(args[0]));
						}
						return null;
					});
		}
	}

	@BeforeClass
	public static void container() {
		// InitialContext builds its context through the factory class named in this property. That
		// is why Environment is public and has a no-argument constructor.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Environment.class.getName());
	}

	@Test
	public void webConfigNeedsBothEntries() {
		bound.clear();
		bound.put("java:comp/env/Gen_Message_File_Name", "jndi/data.zip");
		assertFalse(new WebConfig().enabled());
	}

	@Test
	public void configReadsTheJndiEnvironmentWhenBound() {
		bound.clear();
		bound.put("java:comp/env/Gen_Message_File_Name", "jndi/data.zip");
		bound.put("java:comp/env/BACK_END_SERVER_DISTRIBUTE_FILE", "jndi/distribute");
		bound.put("java:comp/env/File_Transfer_Server_Socket_Port", 19000);
		assertEquals("jndi/data.zip", Config.GEN_MESSAGE_FILE_NAME);
		assertEquals(19000, Config.FILE_TRANSFER_SERVER_SOCKET_PORT);
		// not bound: the default, not default_whois2.properties
		assertEquals("", Config.REGISTER_SERVER_LINK);
	}
}
