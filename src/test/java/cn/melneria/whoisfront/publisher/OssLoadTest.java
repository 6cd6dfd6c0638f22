/*
 * Loads the data file from OSS. OssStub serves a temporary bucket folder on the port of the
 * configured OSS client's end point. Steps run in name order and share the bucket. publish writes
 * a sample zip as YEAR/number with a new file flag and carrier text, and flag writes
 * fileFlag/fileFlag.txt, whose content decides whether a load takes a new file. location reads the
 * carrier of one address to show which file is loaded.
 */
package cn.melneria.whoisfront.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melneria.whoisfront.TestSupport;
import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.OssUtil;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObjectSummary;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.OssStub;

/** The data file from OSS: the stand-in at the configured end point serves a bucket folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OssLoadTest {
	/**
	 * Computed once at class load; every object goes under that year's folder.
	 */
	private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	private static Path bucket;

	@BeforeClass
	public static void startOss() throws Exception {
		bucket = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "bucket");
		// OSS_CLIENT is null unless both access key parts are configured, so this setup needs
		// them. The cast reads the end point's port.
		int port = ((OSSClient) Config.OSS_CLIENT).getEndpoint().getPort();
		OssStub.main(new String[] { String.valueOf(port), bucket.toString() });
		// Set after the server starts; this overrides the configured setting for every step.
		Config.IS_USE_OSS_GET_IPFILE = true;
	}

	@Test
	public void step1LoadComparesTheFileFlag() throws Exception {
		byte[] first = publish(1, "flag-1", "电信");
		flag("flag-1");
		StartupForCs.load();
		assertEquals("电信", location());
		// a newer file, but the same flag: nothing is downloaded
		publish(2, "flag-2", "联通");
		StartupForCs.load();
		assertEquals("电信", location());
		flag("flag-2");
		StartupForCs.load();
		assertEquals("联通", location());

		List<String> keys = new ArrayList<String>();
		for (OSSObjectSummary object : OssUtil.listObjects()) {
			keys.add(object.getKey());
		}
		// The listing is sorted by key, and digits sort before 'f', so both data files come before
		// the flag object.
		assertEquals("[" + YEAR + "/1, " + YEAR + "/2, fileFlag/fileFlag.txt]", keys.toString());
		OssUtil.downFileToLocal(YEAR + "/1", "down.zip");
		assertArrayEquals(first, Files.readAllBytes(Paths.get("down.zip")));
	}

	@Test
	public void step2ScheduleLoadsAtOnceAndAgain() throws Exception {
		publish(3, "flag-3", "移动");
		flag("flag-3");
		// The first load is checked right after the call. The second is polled for once flag-4 is
		// written.
		StartupSchedule.loadFileFromOssSchedule(true, null, 200);
		assertEquals("移动", location());
		publish(4, "flag-4", "铁通");
		flag("flag-4");
		assertTrue(TestSupport.waitFor(() -> "铁通".equals(location()), 10));
	}

	@Test
	public void step3StartupServletLoadsTheLatestFile() throws Exception {
		publish(10, "flag-10", "广电");
		// init gets no servlet config and should load object 10, the newest.
		new StartupServlet().init(null);
		assertEquals("广电", location());
	}

	@Test
	public void step4TheLatestFileIsFoundPastTheFirstListingPage() throws Exception {
		// more objects than one listing page holds; the newest sorts last by key
		for (int number = 11; number <= 120; number++) {
			// 110 one-byte objects, numbered 11 to 120.
			Files.write(bucket.resolve(YEAR).resolve(String.valueOf(number)), new byte[] { 0 });
		}
		byte[] newest = publish(999, "flag-999", "教育网");
		// Object 999 sorts after 120 by key because '9' follows '1', so it must come from a later
		// page.
		assertArrayEquals(newest, OssUtil.downLatestFile());
	}

	private static String location() {
		return IpService.getInstance().getIpObj("220.181.112.143", null).getLocation();
	}

	/** The sample with another FILE_FLAG and location, as object YEAR/number. */
	private static byte[] publish(int number, String fileFlag, String location) throws Exception {
		// The sample's own flag text is replaced by fileFlag, and the carrier 电信 by location.
		byte[] zip = TestSupport.sampleZip("20261218-1", fileFlag, "电信", location);
		Files.createDirectories(bucket.resolve(YEAR));
		Files.write(bucket.resolve(YEAR).resolve(String.valueOf(number)), zip);
		return zip;
	}

	private static void flag(String fileFlag) throws Exception {
		Files.createDirectories(bucket.resolve("fileFlag"));
		// The object holds just the flag in UTF-8, with no line break.
		Files.write(bucket.resolve("fileFlag/fileFlag.txt"), fileFlag.getBytes(StandardCharsets.UTF_8));
	}
}
