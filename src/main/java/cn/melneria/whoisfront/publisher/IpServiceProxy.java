/*
 * Publishes the IP lookup service as a singleton that forwards each AbstractService operation to
 * IpService. Its static initializer loads data before first use: it tries the local data file
 * through StartupForCs.loadDataFile and logs file, XML or I/O failures, and if CacheManager still
 * reports no data it calls StartupForCs.load. If the cache is still empty it throws, which makes
 * class initialization fail and leaves the proxy unusable.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;

public class IpServiceProxy extends AbstractService {

	/**
	 * Static initializers run in textual order, so this instance is built before the data-loading
	 * block below; the constructor must therefore not depend on loaded data.
	 */
	private static final IpServiceProxy ipServiceProxy = new IpServiceProxy();

	public static IpServiceProxy getIpServiceProxy() {
		return ipServiceProxy;
	}

	private IpService ipService;

	static {
		try {// 启动的时候先从本地读取缓存
			SystemLog.log().info("start load local ip data... ");
			StartupForCs.loadDataFile();
		}
		catch (FileNotFoundException e1) {
			SystemLog.log().error(
					"Failed to update the local ip data."
							+ " FileNotFoundException info: " + e1.getMessage());
		}
		catch (DocumentException e1) {
			SystemLog.log().error(
					"Failed to update the local ip data."
							+ " DocumentException info: " + e1.getMessage());
		}
		catch (IOException e1) {
			SystemLog.log().error(
					"Failed to update the local ip data."
							+ " IOException info: " + e1.getMessage());
		}
		// The online load runs only when the local file gave no data.
		if (!CacheManager.getInstance().isHasData()) {
			SystemLog
					.log()
					.info(
							"Failed to load local ip data, start load ip data online... ");
			StartupForCs.load();
		}
		// The RuntimeException is thrown from a static initializer, so the first use of the class
		// fails with an initialization error.
		if (!CacheManager.getInstance().isHasData()) {
			throw new RuntimeException(
					"Failed to load ip data online...please check your properties...");
		}
	}

	private IpServiceProxy() {
		// The service is only obtained here, so each lookup reaches the cache that the static
		// block filled.
		ipService = IpService.getInstance();
	}

	@Override
	public Ip getIpObj(HttpServletRequest request) {
		return this.ipService.getIpObj(request);
	}

	@Override
	public Ip getIpObj(String ip, String replaceOptCode) {
		return this.ipService.getIpObj(ip, replaceOptCode);
	}

	@Override
	public String getLocation(HttpServletRequest request) {
		return this.ipService.getLocation(request);
	}

	@Override
	public String getLocation(String ip, String replaceOptCode, int level) {
		return this.ipService.getLocation(ip, replaceOptCode, level);
	}

	@Override
	public List<Area> getAreaListByCode(int areaCode) {
		return this.ipService.getAreaListByCode(areaCode);
	}

	@Override
	public List<Region> getRegionListBySite(String siteId) {
		return ipService.getRegionListBySite(siteId);
	}

	@Override
	public List<Area> getAreaListBySiteAndRegionCode(String siteId,
			String regionCode) {
		return ipService.getAreaListBySiteAndRegionCode(siteId, regionCode);
	}

	@Override
	public List<Region> getRegionListBySiteAndAreaCode(String siteId,
			int areaCode) {
		return ipService.getRegionListBySiteAndAreaCode(siteId, areaCode);
	}

	@Override
	public Area getAreaByCode(int areaCode) {
		return this.ipService.getAreaByCode(areaCode);
	}

	/**
	 * Running this triggers class initialization and its data load, then prints the level-0
	 * location of a fixed address.
	 */
	public static void main(String[] args) {
		String location = ipServiceProxy.getLocation("220.181.112.143", null,
				0);
		System.out.println(location);
	}

	@Override
	public String getLocationByAreaCoord(HttpServletRequest request) {
		return this.ipService.getLocationByAreaCoord(request);
	}
}
