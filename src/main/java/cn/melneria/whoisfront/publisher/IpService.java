/*
 * Answers location lookups for IP addresses and map coordinates by reading tables held in the
 * CacheManager singleton. Request-based entry points read the address through the inherited getIP
 * and the "rep", "level" and "coords" parameters, then hand off to string-based overloads that
 * query the cache. Area maps are keyed by the decimal string of an integer area code, and region
 * maps by site id. A coordinate lookup resolves an area code, optionally replaces it using the rep
 * code, and formats province, city and district name/code pairs according to the area's level.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.util.GeoUtils;
import cn.melneria.whoisfront.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 *	Business logics of whois
 */

public class IpService extends AbstractService {
	/**
	 * Counts getInstance calls since the class was loaded.
	 */
	private static int cntRequest = 0;

	/**
	 * Created eagerly at class initialization; the private constructor keeps it the only instance.
	 */
	private static final IpService ipService = new IpService();

	public static IpService getInstance() {
		cntRequest++;//general counter
		return ipService;
	}

	private IpService() {
	}

	/*
	 * 内部调用public Ip getIpObj(String ip, String replaceOptCode)
	 *
	 */
	@Override
	public Ip getIpObj(HttpServletRequest request) {
		String ip = this.getIP(request);
		String replaceOptCode = request.getParameter("rep");
		return getIpObj(ip, replaceOptCode);
	}

	/*
	 * 内部调用public Ip getIpInfoWithArea(long pIp,String pReplaceOptCode)
	 *
	 * (non-Javadoc)
	 *
	 * @see
	 * cn.melneria.whoisfront.AbstractService#getIpObj(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public Ip getIpObj(String ip, String replaceOptCode) {
		// Null, empty or whitespace-only addresses return null before conversion, so the cache is
		// never queried with them.
		if (ip == null || ip.trim().length() == 0) {
			return null;
		}
		// The numeric form of the address is the key the cache searches by.
		long ip2long = NetworkUtil.Ip2Long(ip);

		/*
		 * 查询IP数据
		 */
		Ip ipObj = CacheManager.getInstance().getIpInfoWithArea(ip2long,
				replaceOptCode);
		return ipObj;
	}

	@Override
	public String getLocation(HttpServletRequest request) {

		String ip = this.getIP(request);

		String replaceOptCode = request.getParameter("rep");
		String levelStr = request.getParameter("level");

		// A missing or blank level defaults to 0; a non-numeric value lets NumberFormatException
		// reach the caller, since no numeric check is made on this path.
		int level = Integer
				.parseInt(levelStr != null && levelStr.trim().length() != 0 ? levelStr
						: "0");

		return getLocation(ip, replaceOptCode, level);
	}

	/*
	 * 调用方法 Ip ipObj = getIpObj(ip,replaceOptCode); return getLocation(ipObj,level);
	 * (non-Javadoc)
	 *
	 * @see
	 * cn.melneria.whoisfront.AbstractService#getLocation(java.lang.String,
	 * java.lang.String, int)
	 */
	@Override
	public String getLocation(String ip, String replaceOptCode, int level) {


		Ip ipObj = getIpObj(ip, replaceOptCode);

		// Uses the inherited getLocation(Ip, int) overload, which receives null when the address
		// was blank.
		return getLocation(ipObj, level);

	}

	/*
	 * 根据地区代码返回一个Area对象
	 */
	@Override
	public Area getAreaByCode(int areaCode) {
		// Code 110000 looks up the key "110000"; an unknown code gives null.
		Area area = CacheManager.getInstance().getHmArea().get(areaCode + "");

		return area;
	}

	/*
	 * 根据地区代码返回一个Area对象列表
	 */
	@Override
	public List<Area> getAreaListByCode(int areaCode) {
		List<Area> list = CacheManager.getInstance().getHmAreaList().get(areaCode + "");
		return list;
	}

	/*
	 * 根据网站ID获取该网站支持的地区列表
	 */
	@Override
	public List<Region> getRegionListBySite(String siteId) {
		// A null or empty site id returns null without touching the cache.
		if (siteId != null && !siteId.equals("")) {
			List<Region> list = CacheManager.getInstance().getHmIpRegions().get(siteId);
			return list;
		}
		return null;
	}

	@Override
	public List<Area> getAreaListBySiteAndRegionCode(String siteId, String regionCode) {

		List<Region> regions = CacheManager.getInstance().getHmIpRegions().get(siteId);
		if (regions == null)
			return null;
		List<Area> list = null;
		// The region code is matched against each region's name, and the first match wins; no
		// match returns null.
		for (Region region : regions) {
			if (region.getName().equals(regionCode)) {
				list = region.getAreas();
				break;
			}
		}
		return list;
	}

	@Override
	public List<Region> getRegionListBySiteAndAreaCode(String siteId, int areaCode) {

		//根据输入的areaCode获取对应的多个区域的ID，包括全国，各省，各地级市
		Area area = CacheManager.getInstance().getHmArea().get(areaCode + "");
		if (area == null) {
			return null;
		}

		//根据网站ID获取改网站所有定义的多个区域
		List<Region> regions = CacheManager.getInstance().getHmIpRegions().get(siteId);
		if (regions == null) {
			return null;
		}

		//筛选偶包含在区域ID列表中的区域，这样就能获取IP定位所对应的所有的区域列表
		String[] aIds = area.getAreaNames()[0];
		List<Region> list = null;
		for (Region region : regions) {
			if ((!aIds[0].equals("0") && region.getAIds().contains(aIds[0]))
					|| (!aIds[1].equals("0") && region.getAIds().contains(
							aIds[1]))
					|| (!aIds[2].equals("0") && region.getAIds().contains(
							aIds[2]))) {
				// Created lazily, so when nothing matches the caller gets null rather than an
				// empty list.
				if (list == null) {
					list = new ArrayList<Region>();
				}
				list.add(region);
			}
		}
		return list;
	}

	/**
	 * 获取所对应的区域名称列表
	 *
	 * @param siteId
	 * @param ipObj
	 * @param separator
	 * @return
	 */
	public String getRegionNamesBySiteAndAreaCode(String siteId, Ip ipObj,
			String separator) {
		if (ipObj == null) {
			return "";
		}

		StringBuffer regionNames = new StringBuffer();

		List<Region> regionList = this.getRegionListBySiteAndAreaCode(siteId,
				ipObj.getAreaCode());

		if (regionList != null) {
			for (Region region : regionList) {
				regionNames.append(region.getName()).append(separator);
			}
			// Safe because the region list is either null or holds at least one entry. Regions
			// "A","B" with ", " build "A, B, ", which is cut back to "A, B".
			regionNames.setLength(regionNames.length() - separator.length());
		}

		return regionNames.toString();
	}

	/*
	 * 根据经纬度查找地区代码
	 *
	 * 调用方法 getLocationByAreaCoord(coordinates, level, replaceOptCode)
	 * (non-Javadoc)
	 *
	 * @see
	 * cn.melneria.whoisfront.AbstractService#getLocationByAreaCoord(javax.
	 * servlet.http.HttpServletRequest)
	 */
	@Override
	public String getLocationByAreaCoord(HttpServletRequest request) {
		String levelStr = request.getParameter("level");
		String coordinates = request.getParameter("coords");
		String replaceOptCode = request.getParameter("rep");

		this.getIP(request);

		/*
		 *
		 * 初步检查一下传入参数的准确性 ，level参数不是数字从客户端返回null
		 *
		 */
		if(!GeoUtils.isNumeric(levelStr)){
			return null;
		}

		int level = Integer
				.parseInt(levelStr != null && levelStr.trim().length() != 0 ? levelStr
						: "2");

		/*
		 * 检查传入参数
		 */
		if (!GeoUtils.checkCoordinates(coordinates) || !GeoUtils.checkLevel(level)) {
			return null;
		} else {

			String location = getLocationByAreaCoord(coordinates, level,
					replaceOptCode);

			if (StringUtils.isBlank(location))
				location = "";

			return location;
		}

	}

	private String getLocationByAreaCoord(String coordinates, int level,
			String replaceOptCode) {
		if (StringUtils.isBlank(coordinates)) {
			return null;
		}

		// The cache resolves the coordinates at the given level to an area code string.
		String destinationCode = CacheManager.getInstance()
				.getLocationByCityArray(coordinates, level);

		// The replacement applies only when a non-blank rep code was given.
		if (StringUtils.isNotBlank(replaceOptCode)) {
			destinationCode = CacheManager.getInstance().getRepCityCode(
					destinationCode, replaceOptCode);
		}

		if (StringUtils.isNotBlank(destinationCode)) {

			String location = null;
			Area area = this.getAreaByCode(Integer.valueOf(destinationCode));
			String[][] areaNames = area.getAreaNames();
			String proCode = areaNames[0][0];
			String proName = areaNames[1][0];
			String cityCode = areaNames[0][1];
			String cityName = areaNames[1][1];
			String regionCode = areaNames[0][2];
			String regionName = areaNames[1][2];
			// The level decides how many pairs are joined: level 2 gives
			// "proName,proCode;cityName,cityCode". Any other level leaves location null.
			int areaLevel = area.getAreaLevel(); //1：省级，2：市级，3：区级

			if (areaLevel == 1)
				location = proName + "," + proCode;
			else if (areaLevel == 2)
				location = proName + "," + proCode + ";" + cityName + ","
						+ cityCode;
			else if (areaLevel == 3)
				location = proName + "," + proCode + ";" + cityName + ","
						+ cityCode + ";" + regionName + "," + regionCode;
			return location;
		}
		return null;
	}


	/**
	 * Applies the same validation as the request variant, but returns null instead of an empty
	 * string when nothing matches.
	 */
	public String getLocationByAreaCoordForClient(String coordinates,
			int level,String replaceOptCode) {

		/*
		 * 检查传入参数
		 */
		if (!GeoUtils.checkCoordinates(coordinates)
				|| !GeoUtils.checkLevel(level)) {
			return null;
		} else {
			return getLocationByAreaCoord(coordinates, level,replaceOptCode);
		}
	}
}
