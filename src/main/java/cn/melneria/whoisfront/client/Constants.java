/*
 * Numeric operation codes and request-map key names that ClientService uses to build RequestObject
 * instances. Each operation's keys sit directly below its code.
 */
package cn.melneria.whoisfront.client;

public class Constants {

	/**
	 * 15 * 60 * 1000 = 900000 milliseconds.
	 */
	public static final int SOCKET_MAX_TIME_IN_MILLSECOND = 15 * 60 * 1000; // 15
																			// 分钟

	// 获取地域列表
	public static final int GET_AREA_LIST_BY_CODE = 1;
	public static final String GET_AREA_LIST_BY_CODE_AREACODE = "areaCode";
	// 获取所有省市
	public static final int GET_PROVINCE_LIST_AREA_CODE_DEFAULT = 1;
	/**
	 * These two values equal GET_AREA_LIST_BY_CODE and GET_IP_LOCATION, so they cannot be told
	 * apart from operation codes by value alone.
	 */
	public static final int GET_PROVINCE_LIST_AREA_CODE_ALL = 2;
	// 获取 ip 地域信息
	public static final int GET_IP_LOCATION = 2;
	public static final String GET_IP_LOCATION_IP = "ip";
	public static final String GET_IP_LOCATION_REP = "repCode";
	// 获取所有城市
	public static final int GET_REGION_LIST_BY_SITE = 3;
	public static final String GET_REGION_LIST_BY_SITE_SITE = "siteId";
	// 获取城市内的省市
	public static final int GET_AREA_LIST_BY_SITE_AND_REGIONCODE = 4;
	/**
	 * Several operations reuse the same key strings, such as siteId and areaCode, so a key has
	 * meaning only together with its operation code.
	 */
	public static final String GET_AREA_LIST_BY_SITE_AND_REGIONCODE_SITE = "siteId";
	public static final String GET_AREA_LIST_BY_SITE_AND_REGIONCODE_CODE = "regionCode";
	// 获取城市列表
	public static final int GET_REGION_LIST_BY_SITE_AND_AREACODE = 5;
	public static final String GET_REGION_LIST_BY_SITE_AND_AREACODE_SITE = "siteId";
	public static final String GET_REGION_LIST_BY_SITE_AND_AREACODE_CODE = "areaCode";
	// 获取单个城市
	public static final int GET_AREA_BY_CODE = 6;
	public static final String GET_AREA_BY_CODE_AREACODE = "areaCode";
	// 获取城市名称
	public static final int GET_LOCATION_BY_AREACOORD = 7;
	public static final String GET_LOCATION_BY_AREACOORD_AREACOORD = "coord";
	public static final String GET_LOCATION_BY_AREACOORD_LEVEL = "level";
	public static final String GET_LOCATION_BY_AREACOORD_IP = "ip";
	public static final String GET_LOCATION_BY_AREACOORD_REPCODE = "repCode";

}
