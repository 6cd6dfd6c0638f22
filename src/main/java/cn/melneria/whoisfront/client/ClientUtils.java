/*
 * Checks ClientService arguments before any request is sent: strings must be non-blank, and an
 * area code must be one of the two list codes or a six-digit code.
 */
package cn.melneria.whoisfront.client;

import org.apache.commons.lang.StringUtils;

/**
 * ClientService 的参数检查
 * 
 */
public class ClientUtils {

	/**
	 * null 或空白视为缺失
	 */
	public static boolean checkString(String str) {
		return StringUtils.isNotBlank(str);
	}

	/**
	 * 列表编码 1（省）、2（全部），或六位行政区划编码
	 */
	public static boolean checkAreaCode(int areaCode) {
		// The range check admits only six-digit codes, so 440000 passes while 99999 and 1000000
		// fail; any other small code, such as 3, passes only if it equals one of the two list
		// constants.
		return areaCode == Constants.GET_PROVINCE_LIST_AREA_CODE_DEFAULT
				|| areaCode == Constants.GET_PROVINCE_LIST_AREA_CODE_ALL
				|| (areaCode >= 100000 && areaCode <= 999999);
	}
}
