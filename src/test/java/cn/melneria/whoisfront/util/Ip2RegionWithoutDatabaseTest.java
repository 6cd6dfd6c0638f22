/*
 * Removes any ip2region.db from the folder of Config's data file, then expects parseIp to give
 * null and getIP an empty string for an address.
 */
package cn.melneria.whoisfront.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Ip2Region when the data file's folder holds no ip2region.db. */
public class Ip2RegionWithoutDatabaseTest {

	@Test
	public void lookupsFindNothing() throws Exception {
		Files.deleteIfExists(new File(new File(Config.GEN_MESSAGE_FILE_NAME).getAbsoluteFile().getParentFile(),
				"ip2region.db").toPath());
		assertNull(Ip2Region.parseIp("220.181.112.143"));
		assertEquals("", Ip2Region.getIP("220.181.112.143"));
	}
}
