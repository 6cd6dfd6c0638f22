/*
 * Client side of the service. Each lookup validates its arguments and packs them into a HashMap
 * under key names from Constants. It wraps that map with an operation code in a RequestObject and
 * sends it through RequestClient via getResponseObject. The matching ResponseObject getter (getIp,
 * getList, getArea or getLocation) supplies the result. Bad arguments raise
 * IllegalArgumentException before any network call, while transport and server failures surface as
 * WhoisException.
 */
package cn.melneria.whoisfront.client;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.util.GeoUtils;
import cn.melneria.whoisfront.util.NetworkUtil;
import cn.melneria.whoisfront.util.WhoisException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ClientService extends AbstractService {
	/**
	 * The instance is created during class initialization and the constructor is private, so
	 * getInstance always returns this one object.
	 */
	private static final ClientService clientService = new ClientService();

	private ClientService() {
	}

	public static ClientService getInstance() {
		return clientService;
	}

	@Override
	public Ip getIpObj(HttpServletRequest request) throws WhoisException {

		String ip = this.getIP(request);
		// May be null; it is passed through and stored in the request map as is.
		String replaceOptCode = request.getParameter(PARAMETET_REPLACE_OPT_CODE);

		return getIpObj(ip, replaceOptCode);

	}

	@Override
	public Ip getIpObj(String ip, String repCode) throws WhoisException {

		// This check runs before any request is built, so an address that fails it never reaches
		// RequestClient.
		if (!ClientUtils.checkString(ip) || !NetworkUtil.isIp(ip)) {
			throw new IllegalArgumentException(
					"desc: The input is null or error format. " + "ip:" + ip);
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Constants.GET_IP_LOCATION_IP, ip);
		map.put(Constants.GET_IP_LOCATION_REP, repCode);

		RequestObject requestObj = new RequestObject(
				Constants.GET_IP_LOCATION, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		return responseObj.getIp();
	}

	@Override
	public String getLocation(HttpServletRequest request) throws WhoisException {
		String ip = getIP(request);
		String replaceOptCode = request.getParameter(PARAMETET_REPLACE_OPT_CODE);
		String levelStr = request.getParameter(PARAMETET_LEVEL);
		// A missing or blank level becomes 0, which is AREA_LEVEL_ALL, the full location text. A
		// non-numeric value throws NumberFormatException.
		levelStr = levelStr != null && levelStr.trim().length() != 0 ? levelStr
				: "0";
		int level = Integer.parseInt(levelStr);

		return getLocation(ip, replaceOptCode, level);
	}

	@Override
	public String getLocation(String ip, String repCode, int level)
			throws WhoisException {

		// The remote call only resolves the Ip; the level is applied locally by
		// AbstractService.getLocation(Ip, int).
		Ip ipObj = this.getIpObj(ip, repCode);

		return this.getLocation(ipObj, level);
	}

	@Override
	public List<Area> getAreaListByCode(int areaCode) throws WhoisException {

		HashMap<String, String> map = new HashMap<String, String>();

		if (ClientUtils.checkAreaCode(areaCode) == false) {
			throw new IllegalArgumentException(
					"desc: The input is null or error format. " + "areaCode:"
							+ areaCode);
		}

		map.put(Constants.GET_AREA_LIST_BY_CODE_AREACODE,
				String.valueOf(areaCode));

		RequestObject requestObj = new RequestObject(
				Constants.GET_AREA_LIST_BY_CODE, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		// Unchecked cast: the element type depends on what the response carries for this operation
		// code.
		return (List<Area>) responseObj.getList();
	}

	@Override
	public List<Region> getRegionListBySite(String siteId) throws WhoisException {

		// Region and area list lookups require a site id, and ClientUtils.checkString decides what
		// counts as missing.
		if (ClientUtils.checkString(siteId) == false) {
			throw new IllegalArgumentException(
					"desc: The input is null. " + "site:" + siteId);
		}

		HashMap<String, String> map = new HashMap<String, String>();

		map.put(Constants.GET_REGION_LIST_BY_SITE_SITE, siteId);

		RequestObject requestObj = new RequestObject(
				Constants.GET_REGION_LIST_BY_SITE, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		return (List<Region>) responseObj.getList();
	}

	@Override
	public List<Area> getAreaListBySiteAndRegionCode(String siteId,
			String regionCode) throws WhoisException {

		if ((ClientUtils.checkString(siteId) == false)
				|| (ClientUtils.checkString(regionCode) == false)) {
			throw new IllegalArgumentException(
					"desc: The input is null. " + "site:" + siteId
							+ " ,regionCode:" + regionCode);
		}

		HashMap<String, String> map = new HashMap<String, String>();

		map.put(Constants.GET_AREA_LIST_BY_SITE_AND_REGIONCODE_SITE, siteId);
		map.put(Constants.GET_AREA_LIST_BY_SITE_AND_REGIONCODE_CODE, regionCode);

		RequestObject requestObj = new RequestObject(
				Constants.GET_AREA_LIST_BY_SITE_AND_REGIONCODE, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		return (List<Area>) responseObj.getList();
	}

	@Override
	public List<Region> getRegionListBySiteAndAreaCode(String siteId,
			int areaCode) throws WhoisException {

		if ((ClientUtils.checkString(siteId) == false)
				|| (ClientUtils.checkAreaCode(areaCode) == false)) {
			throw new IllegalArgumentException(
					"desc: The input is null. " + "site:" + siteId
							+ " ,areaCode:" + areaCode);
		}

		HashMap<String, String> map = new HashMap<String, String>();

		map.put(Constants.GET_REGION_LIST_BY_SITE_AND_AREACODE_SITE, siteId);
		map.put(Constants.GET_REGION_LIST_BY_SITE_AND_AREACODE_CODE,
				String.valueOf(areaCode));

		RequestObject requestObj = new RequestObject(
				Constants.GET_REGION_LIST_BY_SITE_AND_AREACODE, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		return (List<Region>) responseObj.getList();
	}

	@Override
	public Area getAreaByCode(int areaCode) throws WhoisException {

		HashMap<String, String> map = new HashMap<String, String>();

		if (ClientUtils.checkAreaCode(areaCode) == false) {
			throw new IllegalArgumentException(
					"desc: The input is null or error format. " + "areaCode:"
							+ areaCode);
		}

		map.put(Constants.GET_AREA_BY_CODE_AREACODE, String.valueOf(areaCode));

		RequestObject requestObj = new RequestObject(
				Constants.GET_AREA_BY_CODE, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		return responseObj.getArea();
	}

	@Override
	public String getLocationByAreaCoord(HttpServletRequest request)
			throws WhoisException {

		HashMap<String, String> map = new HashMap<String, String>();
		String levelStr = request.getParameter(PARAMETET_LEVEL);
		String coordinates = request.getParameter("coords");

		// Unlike the other lookups, invalid input here returns null instead of throwing.
		if (GeoUtils.isNumeric(levelStr) == false) {
			return null;
		}
		// The default of 2 applies only when a null or blank level has already passed the numeric
		// check above.
		levelStr = levelStr != null && levelStr.trim().length() != 0 ? levelStr
				: "2";
		int level = Integer.parseInt(levelStr);

		if ((GeoUtils.checkCoordinates(coordinates) == false)
				|| (GeoUtils.checkLevel(level) == false)) {
			return null;
		}

		map.put(Constants.GET_LOCATION_BY_AREACOORD_AREACOORD, coordinates);
		// The level is sent as text, so the parsed int is converted back; a request value of "02"
		// goes out as "2".
		map.put(Constants.GET_LOCATION_BY_AREACOORD_LEVEL, String.valueOf(level));
		map.put(Constants.GET_LOCATION_BY_AREACOORD_REPCODE,
				request.getParameter(PARAMETET_REPLACE_OPT_CODE));

		RequestObject requestObj = new RequestObject(
				Constants.GET_LOCATION_BY_AREACOORD, map);

		ResponseObject responseObj = this.getResponseObject(requestObj);

		return responseObj.getLocation();
	}

	/**
	 * Every failure is rethrown as WhoisException. Socket and other exceptions carry their stack
	 * trace text in the message under the GET_RESPONSE_FAIL id. A WhoisException keeps its own id
	 * and is chained as the cause.
	 */
	private ResponseObject getResponseObject(RequestObject requestObj)
			throws WhoisException {
		ResponseObject responseObj = null;

		try {
			responseObj = RequestClient.getInstance()
					.sendRequest(requestObj);
		} catch (SocketException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			throw new WhoisException(
					WhoisException.WHOIS_EXCEPTION_ID_GET_RESPONSE_FAIL,
					"desc: Try to get response but fail. \n" + sw.toString());
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			throw new WhoisException(
					WhoisException.WHOIS_EXCEPTION_ID_GET_RESPONSE_FAIL,
					"desc: Try to get response but fail. \n" + sw.toString());
		} catch (WhoisException e) {
			throw new WhoisException(e.getExceptionID(),
					"desc: Try to get response but fail.", e);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			throw new WhoisException(
					WhoisException.WHOIS_EXCEPTION_ID_GET_RESPONSE_FAIL,
					"desc: Try to get response but fail. \n" + sw.toString());
		}

		// Every catch branch throws, so reaching this line means sendRequest returned normally.
		return responseObj;
	}

}
