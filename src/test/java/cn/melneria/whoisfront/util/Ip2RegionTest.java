/*
 * Builds a two-range ip2region.db in memory and writes it into the folder of the data file that
 * Config names through ConfigTest's JNDI map. The test then checks lookups inside a range, before
 * or between ranges, and on malformed addresses.
 */
package cn.melneria.whoisfront.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ip2Region with a tiny ip2region.db (v1 layout) in the data file's folder, here the working
 * folder: the container names the data file without one.
 */
public class Ip2RegionTest {
	private static final String SHENZHEN = "中国|0|广东省|深圳市|电信";
	private static final String BEIJING = "中国|0|北京|北京市|电信";

	@BeforeClass
	public static void writeDatabase() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ConfigTest.Environment.class.getName());
		ConfigTest.bound.put("java:comp/env/Gen_Message_File_Name", "base_whois_data.xml.zip");
		ConfigTest.bound.put("java:comp/env/BACK_END_SERVER_DISTRIBUTE_FILE", "distribute");
		long[][] ranges = { { ip(58, 60, 0, 0), ip(58, 63, 255, 255) }, { ip(220, 181, 0, 0), ip(220, 181, 255, 255) } };
		byte[][] regions = { region(440300, SHENZHEN), region(110105, BEIJING) };
		// The super block takes 8 bytes and the header index takes 2048 eight-byte entries, of
		// which only two are written, so data starts at 8 + 16384 = 16392.
		int headerSize = 8 * 2048;
		int dataStart = 8 + headerSize;
		int indexStart = dataStart + regions[0].length + regions[1].length;
		ByteBuffer db = ByteBuffer.allocate(indexStart + 12 * ranges.length).order(ByteOrder.LITTLE_ENDIAN);
		// super block: first and last index block
		db.putInt(indexStart).putInt(indexStart + 12 * (ranges.length - 1));
		// header index: the start of each index block
		for (int i = 0; i < ranges.length; i++) {
			db.putInt((int) ranges[i][0]).putInt(indexStart + 12 * i);
		}
		// data blocks, then index blocks: start, end, data length << 24 | data offset
		db.position(dataStart);
		int dataPtr = dataStart;
		for (int i = 0; i < ranges.length; i++) {
			db.put(regions[i]);
			db.putInt(indexStart + 12 * i, (int) ranges[i][0]).putInt(indexStart + 12 * i + 4, (int) ranges[i][1])
					.putInt(indexStart + 12 * i + 8, regions[i].length << 24 | dataPtr);
			dataPtr += regions[i].length;
		}
		File folder = new File(Config.GEN_MESSAGE_FILE_NAME).getAbsoluteFile().getParentFile();
		folder.mkdirs();
		Files.write(new File(folder, "ip2region.db").toPath(), db.array());
	}

	@Test
	public void regionOfAnAddress() {
		assertEquals(BEIJING, Ip2Region.parseIp("220.181.112.143").getRegion());
		assertEquals(SHENZHEN, Ip2Region.getIP("58.60.1.1"));
		assertEquals(110105, Ip2Region.parseIp("220.181.0.1").getCityId());
		assertNull(Ip2Region.parseIp("8.8.8.8"));
		assertEquals("", Ip2Region.getIP("100.1.1.1"));
		assertNull(Ip2Region.parseIp("no.address"));
		assertEquals("", Ip2Region.getIP("220.181.112"));
	}

	private static long ip(int a, int b, int c, int d) {
		// Without the cast, a << 24 for a of 128 or more would be a negative int and would
		// sign-extend into the long.
		return (long) a << 24 | b << 16 | c << 8 | d;
	}

	private static byte[] region(int cityId, String region) {
		byte[] text = region.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(cityId).put(text).array();
	}
}
