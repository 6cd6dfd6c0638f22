/*
 * Dispatches a client request to one IpService query chosen by its numeric method code and wraps
 * the result in a ResponseObject. Each handler reads string parameters from the request's value
 * map and converts numeric ones with Integer.parseInt. getResponse throws a WhoisException when
 * the code matches no handler. Callers get the single instance that is created eagerly.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.client.Constants;
import cn.melneria.whoisfront.client.RequestObject;
import cn.melneria.whoisfront.client.ResponseObject;
import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.util.WhoisException;

import java.util.List;

/**
 * 处理发布请求
 * 
 * 
 */
public class GetResponse {

	private GetResponse() {
	}

	private static GetResponse instance = new GetResponse();

	public static GetResponse getInstance(){
		return GetResponse.instance;
	}
	
	/**
	 * 根据请求参数判断调用哪一个查询方法，并将其返回的对象封装在responseObj中
	 * @param requestObj
	 * @return
	 * @throws WhoisException
	 */
	public ResponseObject getResponse(RequestObject requestObj) throws WhoisException {
		
		// Codes 1 to 7 map to the handlers below; e.g. code 2 runs the IP lookup with the
		// parameters ip and repCode.
		int methodCode = requestObj.getMethodCode();
		ResponseObject responseObj = null;

		switch (methodCode) 
		{
			case Constants.GET_AREA_LIST_BY_CODE:
				responseObj = this.getAreaListByCode(requestObj);
				break;
			case Constants.GET_IP_LOCATION: 
				responseObj = this.getIpObj(requestObj);
				break;
			case Constants.GET_REGION_LIST_BY_SITE:
				responseObj = this.getRegionListBySite(requestObj);
				break;
			case Constants.GET_AREA_LIST_BY_SITE_AND_REGIONCODE:
				responseObj = this.getAreaListBySiteAndRegionCode(requestObj);
				break;
			case Constants.GET_REGION_LIST_BY_SITE_AND_AREACODE:
				responseObj = this.getRegionListBySiteAndAreaCode(requestObj);
				break;
			case Constants.GET_AREA_BY_CODE:
				responseObj = this.getAreaByCode(requestObj);
				break;
			case Constants.GET_LOCATION_BY_AREACOORD:
				responseObj = this.getProAreaCodeByAreaCode(requestObj);
				break;
			default:
				break;
		}
		
		// Only an unknown code leaves the response null and ends in the exception. Every handler
		// builds a ResponseObject, so an empty query result still counts as found.
		if (responseObj != null){
			return responseObj;
		}else{
			throw new WhoisException(WhoisException.WHOIS_EXCEPTION_ID_AREA_NOT_FOUND, 
					"Try to get the result but not found, the method is not exsit. methodCode:" + methodCode);
		}	
	}

	/**
	 * 得到地域信息列表
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getAreaListByCode(RequestObject requestObj){
		
		// A missing or non-numeric areaCode makes Integer.parseInt throw NumberFormatException,
		// which is not a WhoisException. The same applies to the other numeric parameters below.
		String areaCode = requestObj.getRequestValues().get("areaCode");
		List<Area> list = IpService.getInstance().getAreaListByCode(Integer.parseInt(areaCode));
		ResponseObject responseObj = new ResponseObject(list);
		return responseObj;
	}
	
	/**
	 * 得到当前IP对象或者经过规则替换的IP对象
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getIpObj(RequestObject requestObj){
		
		String ip = requestObj.getRequestValues().get("ip");
		// An absent repCode is read as null and passed on unchanged.
		String repCode = requestObj.getRequestValues().get("repCode");		
		Ip obj = IpService.getInstance().getIpObj(ip, repCode);
		ResponseObject responseObj = new ResponseObject(obj);
		return responseObj;
	}
	
	/**
	 * 得到对应网站的所有的词条列表
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getRegionListBySite(RequestObject requestObj){
		
		String siteId = requestObj.getRequestValues().get("siteId");
		// The siteId string goes to the service as it is, without conversion.
		List<Region> list = IpService.getInstance().getRegionListBySite(siteId);
		ResponseObject responseObj = new ResponseObject(list);
		return responseObj;
	}
	
	/**
	 * 得到网站下具体词条的地域查询列表
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getAreaListBySiteAndRegionCode(RequestObject requestObj){
		
		String siteId = requestObj.getRequestValues().get("siteId");
		// Both keys are passed through as strings; only areaCode and level are converted to
		// numbers in this class.
		String regionCode = requestObj.getRequestValues().get("regionCode");
		List<Area> list = IpService.getInstance().getAreaListBySiteAndRegionCode(siteId, regionCode);
		ResponseObject responseObj = new ResponseObject(list);
		return responseObj;
		
	}
	
	/**
	 * 得到词条中包含的地域信息
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getRegionListBySiteAndAreaCode(RequestObject requestObj){
		
		String siteId = requestObj.getRequestValues().get("siteId");
		String areaCode = requestObj.getRequestValues().get("areaCode");
		// siteId stays a string, while areaCode is converted to an int before the call.
		List<Region> list = IpService.getInstance().getRegionListBySiteAndAreaCode(siteId,  Integer.parseInt(areaCode));
		ResponseObject responseObj = new ResponseObject(list);
		return responseObj;
	}
	
	/**
	 * 得到区域信息
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getAreaByCode(RequestObject requestObj){
		
		String areaCode = requestObj.getRequestValues().get("areaCode");
		// A single Area is wrapped here instead of a list.
		Area area = IpService.getInstance().getAreaByCode(Integer.parseInt(areaCode));
		ResponseObject responseObj = new ResponseObject(area);
		return responseObj;
	}
	
	/**
	 * 根据经纬度 级别code 查询结果
	 * @param requestObj
	 * @return
	 */
	private ResponseObject getProAreaCodeByAreaCode(RequestObject requestObj){
		
		String coord = requestObj.getRequestValues().get("coord");
		// Code 7 is served by a coordinate lookup: coord, the parsed level and repCode go to
		// IpService, which returns a location string.
		int level = Integer.parseInt(requestObj.getRequestValues().get("level"));
		String repCode = requestObj.getRequestValues().get("repCode");
		String location = IpService.getInstance().getLocationByAreaCoordForClient(coord, level, repCode);
		
		ResponseObject responseObj = new ResponseObject(location);
		return responseObj;
	}
}
