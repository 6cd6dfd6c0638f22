/*
 * Runs lookups on IpService and IpServiceProxy in this JVM, using the sample data that
 * IpServiceProxy loads from the data file written in class setup. Expectations come from the
 * sample: addresses resolve to province, city, district and carrier; rep codes rewrite the area;
 * sites group areas into regions; coordinates resolve through area polygons. The last test reloads
 * the cache from an edited sample and checks that reading a data file leaves the count of open
 * file descriptors unchanged.
 */
package cn.melneria.whoisfront.publisher;

import static cn.melneria.whoisfront.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.TestSupport;
import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.AreaCoordinates;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.transmit.Convertor;
import cn.melneria.whoisfront.util.Config;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** In-process lookups on the sample data, loaded from the local data file by IpServiceProxy. */
public class IpServiceTest {
	private static final IpService service = IpService.getInstance();
	private static IpServiceProxy proxy;

	@BeforeClass
	public static void loadLocalDataFile() throws Exception {
		TestSupport.writeSampleZip(Config.GEN_MESSAGE_FILE_NAME);
		// The proxy is created only after the zip is written, so it has a file to load.
		proxy = IpServiceProxy.getIpServiceProxy();
	}

	@Test
	public void locationOfAnAddressAtEachLevel() {
		// The full form joins the area names and adds a space and the carrier. Level 1 gives the
		// province only, 2 adds the city, and 3 adds the district, all without the carrier.
		assertEquals("北京市北京市朝阳区 电信", proxy.getLocation("220.181.112.143", null, AbstractService.AREA_LEVEL_ALL));
		assertEquals("北京市", service.getLocation("220.181.112.143", null, 1));
		assertEquals("北京市北京市", service.getLocation("220.181.112.143", null, 2));
		assertEquals("北京市北京市朝阳区", service.getLocation("220.181.112.143", null, 3));
		// range ends are inclusive; a range of a city has no district
		assertEquals("北京市北京市", service.getLocation("220.181.111.255", null, 3));
		// Addresses outside every range give DEFAULT_ADDR.
		assertEquals(AbstractService.DEFAULT_ADDR, service.getLocation("8.8.8.8", null, 0));
		assertEquals(AbstractService.DEFAULT_ADDR, service.getLocation("1.0.0.1", null, 0));
		// the top-level area Whois has no name
		assertEquals(" 局域网", service.getLocation("10.1.1.1", null, 0));
		// The range still resolves to text, but getErr marks it noprovince.
		assertEquals("noprovince", service.getIpObj("10.1.1.1", null).getErr());
	}

	@Test
	public void replacementCodeRewritesTheArea() {
		// Rep "gz" moves the answer to Guangzhou (440100) with an empty carrier, hence the
		// trailing space. An unknown code such as "none" leaves the answer unchanged.
		assertEquals("广东省深圳市 电信", service.getLocation("58.60.1.1", null, 0));
		assertEquals("广东省广州市 ", service.getLocation("58.60.1.1", "gz", 0));
		assertEquals(440100, service.getIpObj("58.60.1.1", "gz").getAreaCode());
		assertEquals("广东省深圳市 电信", service.getLocation("58.60.1.1", "none", 0));
		// the cached range itself is not rewritten
		assertEquals(440300, service.getIpObj("58.60.1.1", null).getAreaCode());
	}

	@Test
	public void areaListsAndRegions() {
		// codes sorts the numbers, so order in the service's list does not matter. Code 1 lists
		// provinces, 2 lists all six areas, and 440000 lists that province's cities.
		assertEquals("[110000, 440000]", codes(service.getAreaListByCode(1)));
		assertEquals("[110000, 110100, 110105, 440000, 440100, 440300]", codes(service.getAreaListByCode(2)));
		// Code 100000 gives the nameless top area, whose full name is empty.
		assertEquals("", service.getAreaByCode(100000).getFullName(">"));
		assertEquals("[440100, 440300]", codes(proxy.getAreaListByCode(440000)));
		assertEquals("北京市>北京市>朝阳区", service.getAreaByCode(110105).getFullName(">"));
		assertEquals("[north, south]", names(service.getRegionListBySite("site1")));
		// An unknown site gives null, not an empty list.
		assertNull(service.getRegionListBySite("nosite"));
		assertEquals("[440100, 440300]", codes(service.getAreaListBySiteAndRegionCode("site1", "south")));
		assertEquals("[south]", names(service.getRegionListBySiteAndAreaCode("site1", 440300)));
		assertEquals("[north]", names(proxy.getRegionListBySiteAndAreaCode("site1", 110105)));
		// One region matches, so the result has no separator.
		assertEquals("north", service.getRegionNamesBySiteAndAreaCode("site1",
				service.getIpObj("220.181.112.143", null), ","));
	}

	@Test
	public void locationByCoordinates() {
		// Each answer is "name,code" pairs joined by ";", from the province down to the requested
		// level.
		assertEquals("北京市,110000", coord("116.5,39.9", "1", null));
		assertEquals("北京市,110000;北京市,110100", coord("116.5,39.9", "2", null));
		assertEquals("北京市,110000;北京市,110100;朝阳区,110105", coord("116.5,39.9", "3", null));
		// outside every district: the city; no level: 2
		assertEquals("北京市,110000;北京市,110100", coord("116.0,40.5", "3", null));
		assertEquals("广东省,440000;深圳市,440300", coord("113.9,22.5", "", null));
		assertEquals("广东省,440000;广州市,440100", coord("113.9,22.5", "2", "gz"));
		// inside the triangle's bounding box, outside the triangle
		assertEquals("", coord("114.5,22.8", "2", null));
		// Bad input gives null: a non-numeric level, level 4, lng 200 outside the grid, and a
		// single number. A valid lookup that finds nothing gives "" instead.
		assertNull(coord("116.5,39.9", "x", null));
		assertNull(coord("116.5,39.9", "4", null));
		assertNull(coord("200,39.9", "2", null));
		assertNull(coord("116.5", "2", null));
	}

	@Test
	public void requestForms() {
		assertEquals("北京市", proxy.getLocation(req("ip", "220.181.112.143", "level", "1", null, null, null)));
		// The rep parameter works in the request form as well.
		assertEquals(440100, proxy.getIpObj(req("ip", "58.60.1.1", "rep", "gz", null, null, null)).getAreaCode());
		// the first public address of X-Forwarded-For, then X-Real-IP, then the remote address
		assertEquals("广东省深圳市 电信",
				service.getLocation(req(null, null, null, null, "X-Forwarded-For", "10.1.2.3, 58.60.1.1", "8.8.8.8")));
		assertEquals("广东省广州市 电信",
				service.getLocation(req(null, null, null, null, "X-Real-IP", "113.108.1.1", "8.8.8.8")));
		// "none" is not IPv4, so the remote address is used instead.
		assertEquals("北京市北京市朝阳区 电信", service.getLocation(req("ip", "none", null, null, null, null, "220.181.112.143")));
		// An IPv6 loopback address is not IPv4 and gives DEFAULT_ADDR.
		assertEquals(AbstractService.DEFAULT_ADDR, service.getLocation(req(null, null, null, null, null, null, "0:0:0:0:0:0:0:1")));
	}

	@Test
	public void areasWithoutPolygonsSortAsEqual() {
		AreaCoordinates first = new AreaCoordinates();
		AreaCoordinates second = new AreaCoordinates();
		// Both directions are checked, so compareTo stays symmetric when neither side has
		// polygons.
		assertEquals(0, first.compareTo(second));
		assertEquals(0, second.compareTo(first));
	}

	@Test
	public void regionElementKeepsItsName() throws Exception {
		// The name mixes &, quotes, angle brackets and Chinese, so reading it back after parsing
		// shows that genXmlElement escapes it.
		String name = "R&D \"<south>\" 华南";
		Element element = DocumentHelper.parseText(Region.genXmlElement(new Region(name, "440100"))).getRootElement();
		assertEquals(name, element.attributeValue("name"));
	}

	@Test
	public void reloadTakesARuleToAMissingAreaAndClosesTheFile() throws Exception {
		// Inserts rule code hb before the closing IP_REPS tag. The rule maps district 110105 to
		// area 131000, which the sample does not contain.
		Files.write(Paths.get("rules.zip"), TestSupport.sampleZip("</IP_REPS>",
				"<IP_REP_CODES code=\"hb\"><ipRep aId=\"110105\" rePro=\"河北省\" reCity=\"廊坊市\" reAId=\"131000\"></ipRep></IP_REP_CODES></IP_REPS>"));
		CacheManager.getInstance().startUpdateCache("rules.zip");
		// With rep hb, the province and city come from the rule text even though area 131000 is
		// absent.
		assertEquals("河北省廊坊市 ", service.getLocation("220.181.112.143", "hb", 0));
		// Without rep, the original answer is unchanged.
		assertEquals("北京市北京市朝阳区 电信", service.getLocation("220.181.112.143", null, 0));

		// The cast works only where the platform bean implements UnixOperatingSystemMXBean;
		// elsewhere it throws ClassCastException.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		Convertor.RevertFromXML("rules.zip");
		Convertor.closeConvertor();
		// Equal counts before and after show that RevertFromXML with closeConvertor left no file
		// open.
		assertEquals(open, os.getOpenFileDescriptorCount());
	}

	private static String coord(String coords, String level, String rep) {
		return proxy.getLocationByAreaCoord(TestSupport.coordinates(coords, level, rep));
	}

	/**
	 * Builds a request from two parameter pairs and one header. Unused names are null, which
	 * HashMap and singletonMap both accept as keys, so they never match a real lookup.
	 */
	static javax.servlet.http.HttpServletRequest req(String p1, String v1, String p2, String v2, String header,
			String value, String remoteAddr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		params.put(p2, v2);
		return request(params, Collections.singletonMap(header, value), remoteAddr);
	}

	/**
	 * Sorted so that the service's order does not matter.
	 */
	static String codes(List<Area> areas) {
		List<Integer> codes = new ArrayList<Integer>();
		for (Area area : areas) {
			codes.add(area.getAreaCode());
		}
		Collections.sort(codes);
		return codes.toString();
	}

	/**
	 * Not sorted, so the expected strings also check the order the service returns.
	 */
	static String names(List<Region> regions) {
		List<String> names = new ArrayList<String>();
		for (Region region : regions) {
			names.add(region.getName());
		}
		return names.toString();
	}
}
