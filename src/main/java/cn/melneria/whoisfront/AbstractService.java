/*
 * Base for the whois lookup service: subclasses implement the abstract lookups, and this class
 * supplies the request helpers they share. getIP picks the address from the ip parameter or,
 * failing that, from getRemoteAddr's search of proxy headers. getLocation(Ip, int) then renders a
 * resolved Ip at an AREA_LEVEL_* depth. Only static constants and a compiled pattern are shared;
 * no instance state is kept.
 */
package cn.melneria.whoisfront;

import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.util.WhoisException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractService {
	public static final int AREA_LEVEL_ALL = 0;
	public static final int AREA_LEVEL_1 = 1;
	public static final int AREA_LEVEL_2 = 2;
	public static final int AREA_LEVEL_3 = 3;
	public static final String DEFAULT_ADDR = "未知位置";

	/**
	 * isIpPrivate matches these by prefix, so 172.16 to 172.31 are listed one by one, since a
	 * single prefix cannot express that range.
	 */
	public static final String[] IP_PRIVATE_SEGMENT = { "10.", "172.16.", "172.17.",
			"172.18.", "172.19.", "172.20.", "172.21.", "172.22.", "172.23.",
			"172.24.", "172.25.", "172.26.", "172.27.", "172.28.", "172.29.",
			"172.30.", "172.31.", "192.168." };

	public static final String PARAMETET_IP = "ip";
	public static final String PARAMETET_REPLACE_OPT_CODE = "rep";
	public static final String PARAMETET_LEVEL = "level";

	public abstract Ip getIpObj(HttpServletRequest request)
			throws WhoisException;

	public abstract Ip getIpObj(String ip, String repCode)
			throws WhoisException;

	public abstract String getLocation(HttpServletRequest request)
			throws WhoisException;

	public abstract String getLocation(String ip, String repCode, int level)
			throws WhoisException;

	public abstract List<Area> getAreaListByCode(int code) throws WhoisException;

	public abstract List<Region> getRegionListBySite(String siteId)
			throws WhoisException;

	public abstract List<Area> getAreaListBySiteAndRegionCode(String siteId,
			String regionCode) throws WhoisException;

	public abstract List<Region> getRegionListBySiteAndAreaCode(String siteId,
			int areaCode) throws WhoisException;

	public abstract Area getAreaByCode(int code) throws WhoisException;

	public abstract String getLocationByAreaCoord(HttpServletRequest request)
			throws WhoisException;

	/**
	 * Fields are joined with no separator, except one space before getLocation(). Level 2 gives
	 * province plus city, while 0 or any unlisted level such as 7 gives the full form. A null Ip
	 * yields DEFAULT_ADDR.
	 */
	public String getLocation(Ip ipObj, int level) {
		String ret = null;
		if (ipObj != null) {
			if (level == AREA_LEVEL_1) {
				ret = ipObj.getProvince();
			} else if (level == AREA_LEVEL_2) {
				ret = ipObj.getProvince() + ipObj.getCity();
			} else if (level == AREA_LEVEL_3) {
				ret = ipObj.getProvince() + ipObj.getCity() + ipObj.getRegion();
			} else {
				ret = ipObj.getProvince() + ipObj.getCity() + ipObj.getRegion()
						+ " " + ipObj.getLocation();
			}
		} else {
			ret = DEFAULT_ADDR;
		}
		return ret;
	}

	public String getRemoteAddr(HttpServletRequest request) {
		String ip = null;
		String tmpip = request.getHeader("X-Forwarded-For");
		if (StringUtils.isBlank(tmpip))
			tmpip = request.getHeader("X-Real-IP");
		if (StringUtils.isBlank(tmpip))
			tmpip = request.getRemoteAddr();

		if (StringUtils.isNotBlank(tmpip)) {
			String[] ips = tmpip.split(",");
			if (ips != null && ips.length > 0) {
				// take the first non-private address, else fall back to the first entry
				for (String s : ips) {
					if (s != null && s.trim().length() != 0) {
						ip = s.trim();
						if (!isIpPrivate(ip))
							break;
						else
							ip = null;
					}
				}
				if (ip == null)
					ip = ips[0];
			} else
				return ip;
		}
		return ip;
	}

	private boolean isIpPrivate(String ip) {
		boolean found = false;
		for (String v : IP_PRIVATE_SEGMENT) {
			if (ip.startsWith(v)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static final Pattern IP_PATTERN = Pattern
			.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

	public String getIP(HttpServletRequest request) {
		String ip = request.getParameter(PARAMETET_IP);
		if (ip != null && ip.trim().length() != 0) {
			Matcher matcher = IP_PATTERN.matcher(ip.trim());
			if (matcher.find()) {
				ip = matcher.group(1) + "." + matcher.group(2) + "."
						+ matcher.group(3) + "." + matcher.group(4);
			} else {
				ip = getRemoteAddr(request);
			}
		} else {
			ip = getRemoteAddr(request);
		}
		return ip;
	}

	/**
	 * A null argument throws NullPointerException, which is also caught, so the method returns
	 * false.
	 */
	public static boolean isDouble(String str) {
		boolean ret = true;
		try {
			Double.parseDouble(str);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
