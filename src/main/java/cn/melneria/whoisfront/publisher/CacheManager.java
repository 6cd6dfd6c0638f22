/*
 * Keeps the in-memory lookup data in static fields and answers queries against it: areas, area
 * lists, sorted IP ranges, replacement rules, regions and area polygons. Loaders parse a data file
 * or a byte payload and pass the new collections to updateCacheAll. That method swaps every
 * reference under objLocker and rebuilds ipStartLongs, the array of range starts used for binary
 * search. IP lookups always hold the same lock; the getters check blnUpdateCache and take it only
 * while a swap is running. An IP lookup finds the containing range and may then rewrite its area
 * through the rules stored for a replacement code. A coordinate lookup picks a grid cell and then
 * tests the polygons listed in it.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.AreaCoordinates;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.IpRep;
import cn.melneria.whoisfront.message.Point;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.transmit.Convertor;
import cn.melneria.whoisfront.transmit.ConvertorForOss;
import cn.melneria.whoisfront.util.GeoUtils;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;

/**
 * 代表数据库。 目前实现方式是 基于内存的数据库。 维护 Area List ID-NAME： PCODE,PCITY,CITY,COUNTY 00,00,00 根据
 * &lt;AREA> PCODE,PCITY,CITY,COUNTY ，生成
 * 
 * 
 */
public class CacheManager {

	private static CacheManager instance = new CacheManager();

	/**
	 * 代表区域。 键： 区域代码AreaId 值：该地域的信息
	 * 目前为全局唯一。但并发场景下，可能需要确保 update 与 read 的安全。
	 */
	private static HashMap<String, Area> hmArea = new HashMap<String, Area>();

	/**
	 * 代表区域组织形式。 每一个元素的值为：PCODE,PCITY,CITY,COUNTY： 所在区域代码,(名称)
	 */
	private static HashMap<String, List<Area>> hmAreaList = new HashMap<String, List<Area>>();

	/**
	 * 存放IP数据，要求关于ip排序。
	 */
	private static List<Ip> lstIp = new ArrayList<Ip>();
	
	/**
	 * 代表review的IP。 
	 * key: 查询编码
	 * value: 每个查询对应的review规则列表。
	 */
	private static HashMap<String, List<IpRep>> hmIpReps = new HashMap<String, List<IpRep>>();

	/**
	 * 组词的数据集合：（可能是多级结构）
	 * key：组词编码siteId。根据request(siteId/areaId)传递组词编码。
	 * value：对一个的组词。
	 */
	private static HashMap<String, List<Region>> hmIpRegions = new HashMap<String, List<Region>>();

	/**
	 * Holds the start address of every lstIp entry in the same order; binarySearch relies on it
	 * being ascending and index-aligned with lstIp.
	 */
	public static long[] ipStartLongs;
	/**
	 * Number of valid entries in ipStartLongs; it is set together with that array.
	 */
	public static int ipSize = 0;
	
	/**
	 *维护区域的范围数据。
	 *根据areadId从地图中获取区域范围的polygon。
	 */
	private static HashMap<String, AreaCoordinates> hmAreaCoordinates = new HashMap<String, AreaCoordinates>();
	
	/**
	 *按照矩阵生成的LatLngs列表
	 */
	private static List<AreaCoordinates>[][] allAreaCoordRounding = new ArrayList[136][54];


	// 缓存更新状态标志
	private static int updatingCache = 0;
	/**
	 * The two values of updatingCache: the load methods set them around a load, and
	 * waitManagerReady polls them.
	 */
	private static final int UPDATE_CACHE_STATUS_IN_PROGRESS = 1;
	private static final int UPDATE_CACHE_STATUS_STANDBY = 0;

	/**
	 * True only while updateCacheAll is swapping references; the getters take objLocker only while
	 * it is set.
	 */
	private static boolean blnUpdateCache = false;

	private static Object objLocker = new Object();

	public static CacheManager getInstance() {
		return CacheManager.instance;
	}

	private CacheManager() {
	}

	/**
	 * 根据ip查询地域信息，加锁读取，不与缓存更新交错。
	 * 
	 * @param ip
	 * @param replaceOptCode
	 */
	
	public final Ip getIpInfoWithArea(long ip, String replaceOptCode) {
		// The lookup reads several collections and ipStartLongs, so it always holds objLocker: a swap
		// that starts during the lookup would mix the old range list with the new start array.
		synchronized (CacheManager.objLocker) {
			return getIpInfoWithAreaObj(ip, replaceOptCode);
		}
	}

	/**
	 * 基于ip查询及匹配正确的地域，返回该ip对象。
	 * 
	 * @param ip
	 *            :需要查询的ip的Long值
	 * @param replaceOptCode
	 *            :replace option code.
	 * @return
	 */
	private final Ip getIpInfoWithAreaObj(long ip, String replaceOptCode) {

		Ip obj = this.binarySearch(CacheManager.lstIp, ip);
		if (obj != null) {
			//判断是否存在替换规则
			if(replaceOptCode!=null && replaceOptCode.trim().length()!=0){
				// Rules are keyed by the replacement code; an unknown code leaves the found range
				// as it is.
				List<IpRep> ipReps = CacheManager.hmIpReps.get(replaceOptCode);
				if (ipReps != null) {					
					boolean isFindIt = false;
					// 得到原始地域Id，分别为省（/直辖市），市，区县的Id
					Area curArea = CacheManager.hmArea.get(obj.getAreaCode() + "");
					String[][] areaIdAndNames = curArea.getAreaNames();

					// Walks the area's ids from county (index 2) up to province (index 0), so the
					// most specific level that has a rule wins; an id of 0 marks a level the area
					// lacks.
					for (int i = 3; i > 0 && !isFindIt; i--) {
						long aId = Long.parseLong(areaIdAndNames[0][i-1]);
						if (aId == 0) {
							continue;
						}					
						for (IpRep ipRep : ipReps) {
							if (aId == ipRep.getAreaId()) {
								// A new Ip is built here, so the replacement never modifies the
								// cached range object.
								obj = new Ip(obj.getIpStart(), obj.getIpEnd(), obj.getAreaCode(), obj.getLocation());
								int reAreaCode = ipRep.getReAreaCode();
								
								// 根据省（/直辖市）、市名称一致情况下，设置城市为空。
								if (ipRep.getReProvince().equals(ipRep.getReCity())) {
									// then, the city is nearly nonsense, set it to null
									int areaLevel = curArea.getAreaLevel();
									// When the rule's province and city names match, that name
									// goes in the province slot for a level-1 area and in the city
									// slot for every other level.
									if(areaLevel == 1){
										obj.setArea(reAreaCode, ipRep.getReProvince(), "","") ;
									}else if (areaLevel == 2){
										obj.setArea(reAreaCode, "", ipRep.getReProvince(),"") ;
									}else{
										obj.setArea(reAreaCode, "", ipRep.getReProvince(),"") ;
									}
								} else {
									obj.setArea(reAreaCode, ipRep.getReProvince(), ipRep.getReCity(),"");
								}
								
								// 由于location 是根据areaCode匹配的，真实设置的是areaName,因此进行清除。
								obj.setLocation("");
								
								// Ends both loops at the first matching rule.
								isFindIt = true;
								break;
							}
						}
					}
					
				}
			}
			// Error codes are set on whichever object is returned; without a replacement that
			// object is the cached range entry.
			if ("".equals(obj.getProvince().trim())) {
				obj.setErr("noprovince");
			} else if ("".equals(obj.getCity().trim())) {
				obj.setErr("nocity");
			}
		}
		return obj;
	}

	/**
	 * 二分法获得数据对象。
	 * 
	 * @param ipLong
	 *            分解值
	 * @return
	 */
	private final Ip binarySearch(List<Ip> lstIp, long ipLong) {
		if(lstIp == null) return null;

		// On a miss, Arrays.binarySearch returns -(insertion point) - 1.
		int k = Arrays.binarySearch(CacheManager.ipStartLongs, ipLong);
		Ip ip = null;
		// An exact hit on a range start.
		if(k>=0 && k<CacheManager.ipSize){
			ip = lstIp.get(k);
		}else if(k<0){
			// The bitwise complement recovers the insertion point. E.g.
			// starts {10,20,30} and ip 25 give -3, which becomes 2, so the candidate is index 1
			// (start 20); it is rejected if 25 is past that range's end.
			k = ~k; // 取得插入位置下标
			// 小于第一个起始ip时没有所属区间
			if (k > 0) {
				ip = lstIp.get(k - 1);
				if (ipLong > ip.getIpEnd()) {
					ip = null;
				}
			}
		}
		return ip;
	}

	/**
	 * get code of province area by areaCode argument
	 * 
	 * @param areaCode
	 * @return
	 */
	public final String getProAreaCodeByAreaCode(long areaCode) {

		// Climbs parent codes: a level-1 area is itself, level 2 returns its parent, and level 3
		// returns its grandparent.
		Area curArea = CacheManager.hmArea.get(areaCode + "");
		int level = curArea.getAreaLevel();
		if (level == 1) {
			return areaCode + "";
		} else if (level == 2) {
			return curArea.getPAreaCode() + "";
		} else if (level == 3) {
			Area parentArea = CacheManager.hmArea.get(curArea.getPAreaCode() + "");
			Area proArea = CacheManager.hmArea.get(parentArea.getPAreaCode() + "");
			return proArea.getAreaCode() + "";
		} else {
			// Any other level is logged and yields null.
			SystemLog.log().error("Error occurred in getting province area code.\n" + level);
			return null;
		}
		
	}
	

	/**
	 * get location info such as city code/countryCode by coord arguments
	 * 
	 * @param coords
	 * @param proAreaCode
	 * @param level
	 * @return
	 */
	public final String getLocationByAreaCoord(String coords, String proAreaCode, int level) {	

		String jsonStr = null;
		
		return jsonStr;
	}

	

	
	/**
	 * get location data by coordinates and level, retrieve the new data tree.
	 * @param coordinates
	 * @param level
	 * @return
	 */
	public final String getLocationByCityArray(String coordinates, int level){
		// check parameters
		if((!GeoUtils.checkCoordinates(coordinates)) || (!GeoUtils.checkLevel(level))) {
			return null;
		}
		
		// The integer parts of longitude and latitude index the coarse grid of candidate areas;
		// e.g. "113.26,23.13" selects cell [113][23].
		int lngInt = 0;
		int latInt = 0;
		if(StringUtils.isNotBlank(coordinates) && coordinates.indexOf(",")!=-1){
			String[] lnglat =  coordinates.split(",");
			String lng = lnglat[0].trim();
			String lat = lnglat[1].trim();
			if(!GeoUtils.isDouble(lng)|| !GeoUtils.isDouble(lat)){
				return null;
			}else{
				lngInt = (int)Double.parseDouble(lng);
				latInt = (int)Double.parseDouble(lat);
			}
		}
		Point desPoint = new Point(coordinates);
		List<AreaCoordinates> cityList = CacheManager.allAreaCoordRounding[lngInt][latInt];
		if(cityList == null || cityList.size() == 0){
			return null;
		}
		// Finds the area in this grid cell whose polygon contains the point.
		String cityCode = getDestinationCodeByCoord(cityList,desPoint);
		
		if(cityCode == null) return null;
		
		// Level 1 returns the parent code of this area, and level 3 searches its sub-areas and
		// falls back to it. Level 2 and any other level return this area's code.
		AreaCoordinates cityArea = CacheManager.hmAreaCoordinates.get(cityCode);
		//根据当前level返回需要的行政编码
		if(level == 1){
			//返回省级别的area code.
			return String.valueOf(cityArea.getpAreaCode());
		}else if(level == 2){
			//返回市级别的area
			return cityCode;
		}else if(level == 3){
			//返回县级别的area
			List<AreaCoordinates> subAreaCoordinates = cityArea.getSubAreaCoordinates();
			String subAreaCode = getDestinationCodeByCoord(subAreaCoordinates,desPoint);
			if(StringUtils.isNotBlank(subAreaCode)){
				return subAreaCode;
			}else{
				//如果县级别的为空，直接返回市级别
				return cityCode;
			}
		}
		
		return cityCode;
	}

	/**
	 * get code of replace city by default city code and replaceOptCode.
	 * @param cityCode
	 * @param replaceOptCode
	 * @return
	 */
	public final String getRepCityCode(String cityCode, String replaceOptCode){
		if(StringUtils.isBlank(cityCode) || StringUtils.isBlank(replaceOptCode)){
			return cityCode;
		}
		List<IpRep> ipReps =  CacheManager.hmIpReps.get(replaceOptCode);
		if (ipReps != null) {
			Area curArea = CacheManager.hmArea.get(cityCode);
			String[][] areaIdAndNames = curArea.getAreaNames();
			// Uses the same bottom-up walk as getIpInfoWithAreaObj; the first rule matching any
			// level returns its replacement code.
			for (int i = 3; i > 0; i--) {
				long aId = Long.parseLong(areaIdAndNames[0][i-1]);
				if (aId == 0) continue;
				
				for (IpRep ipRep : ipReps) {
					System.out.println("-------------------aId:"+aId+",ipRep.getAreaId()="+ipRep.getAreaId() );
					if (aId == ipRep.getAreaId()) {
						int reAreaCode = ipRep.getReAreaCode();					
						return reAreaCode +"";
					}
				}
			}
			
		}
		
		// Without a matching rule the input code comes back unchanged.
		return cityCode;
	}
	
	/**
	 * find destination code of coordinates by polygon. 
	 * @param areaList
	 * @param desPoint
	 * @return
	 */
	public static String getDestinationCodeByCoord(List<AreaCoordinates> areaList, Point desPoint){
		
		String destinationCode = null;
		if (areaList != null && areaList.size() > 0) {
			for(int i = 0 ; i < areaList.size(); i ++){
				AreaCoordinates areaCoordinates = areaList.get(i);
				// 判断用户坐标是否在当前多边形里面
				if(GeoUtils.isLocationInArea(desPoint,areaCoordinates.getPolygon())){
					int level = areaCoordinates.getAreaLevel();
					// 记录当前命中的区域代码
					destinationCode = String.valueOf(areaCoordinates.getAreaCode());
					if(level == 2) {
						// 若当前区域是第2级，直接返回
						return destinationCode ;
					}
				}
			}
		}
		
		return destinationCode;
	}
	/**
	 * 更新缓存中所有有关的数据。
	 * 
	 * @param phmArea
	 * @param hmAreaList
	 * @param lstIp
	 * @param hmIpReps
	 * @param hmIpRegions
	 */
	public static void updateCacheAll(
			HashMap<String, Area> phmArea,
			HashMap<String, List<Area>> hmAreaList, 
			List<Ip> lstIp,
			HashMap<String, List<IpRep>> hmIpReps,
			HashMap<String, List<Region>> hmIpRegions, 
			String dataFileFlag,
			HashMap<String, AreaCoordinates> hmAreaCoordinates,
			List<AreaCoordinates>[][] allAreaCoordRounding) {

		try {

			// All references are replaced inside one lock, so readers waiting on objLocker see
			// either the whole old set or the whole new set.
			synchronized (CacheManager.objLocker) {
				CacheManager.blnUpdateCache = true;
				CacheManager.hmArea = phmArea;
				CacheManager.hmAreaList = hmAreaList;
				CacheManager.lstIp = lstIp;
				CacheManager.hmIpReps = hmIpReps;
				CacheManager.hmIpRegions = hmIpRegions;
				CacheManager.hmAreaCoordinates = hmAreaCoordinates;
				CacheManager.allAreaCoordRounding = allAreaCoordRounding;
				CacheManager.ipSize = lstIp.size();
				// The start array is rebuilt from the new list, so lstIp must already be sorted by
				// start for the binary search to work.
				ipStartLongs = new long[CacheManager.ipSize];
				int i = 0;
				for (Ip ip : lstIp) {
					ipStartLongs[i] = ip.getIpStart();
					i++;
				}

				// The flag is cleared before the lock is released; the finally block clears it too
				// if an exception skipped this line.
				CacheManager.blnUpdateCache = false;
				System.gc();
			}

			SystemLog.log().info("The total no of ips after update all: " + Integer.toString(CacheManager.lstIp.size()));

		} catch (Exception eLog) {
			StringWriter sw = new StringWriter();
			eLog.printStackTrace(new PrintWriter(sw));
			SystemLog.log().error("Error occurred in update cache for ALL LOCATIONs.\n" + sw.toString());

		} finally {
			if (CacheManager.blnUpdateCache) {
				CacheManager.blnUpdateCache = false;
			}
		}

	}

	/**
	 * Rules and regions only need to be non-null, while the other collections must also be
	 * non-empty.
	 */
	public boolean isHasData() {
		return CacheManager.hmArea != null && CacheManager.hmArea.size() > 0
				&& CacheManager.lstIp != null && CacheManager.lstIp.size() > 0
				&& CacheManager.hmAreaList != null && CacheManager.hmAreaList.size() > 0
				&& CacheManager.hmIpReps != null && CacheManager.hmIpRegions != null
				&& CacheManager.hmAreaCoordinates != null && CacheManager.hmAreaCoordinates.size() > 0;
	}
	
	/**
	 * update the cache, init with the default data file. read from local
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 */
	public synchronized void startUpdateCache(String pDataFile) throws DocumentException, IOException, FileNotFoundException{

		try{
			// Marks a load in progress for waitManagerReady; the finally block resets it even when
			// parsing throws. Because the method is synchronized, loads on this instance run one
			// at a time.
			CacheManager.updatingCache = CacheManager.UPDATE_CACHE_STATUS_IN_PROGRESS;
			
			Convertor convR = Convertor.RevertFromXML(pDataFile);

			// update the cache with the new data, for all
			this.updateCacheAll(convR.hmArea,
				convR.hmAreaList,
				convR.lstIp,
				convR.hmIpReps,
				convR.hmRegion,
				convR.dataFileFlag,
				convR.hmAreaCoordinates,
				convR.allAreaCoordRounding);
			SystemLog.log().info("finish to initTask for All... ");
			Convertor.closeConvertor();
		}finally {
			CacheManager.updatingCache = CacheManager.UPDATE_CACHE_STATUS_STANDBY;
		}				
		
	}

	/**
	 * update the cache for all, init with the default data file, read from OSS
	 */
	public synchronized void startUpdateCacheFromOss(byte[] ipData)throws DocumentException, IOException, FileNotFoundException{
		
		try {
			// Same sequence as startUpdateCache, but the data comes from a byte payload.
			CacheManager.updatingCache = CacheManager.UPDATE_CACHE_STATUS_IN_PROGRESS;

			ConvertorForOss convR = ConvertorForOss.RevertFromOss(ipData);
			
			// update the cache with the new data 
			this.updateCacheAll(convR.hmArea, 
					convR.hmAreaList,
					convR.lstIp, 
					convR.hmIpReps,
					convR.hmRegion, 
					convR.dataFileFlag,
					convR.hmAreaCoordinates,
					convR.allAreaCoordRounding);
			SystemLog.log().info("finish to initTask for All... ");

			Convertor.closeConvertor();

		} finally {
			CacheManager.updatingCache = CacheManager.UPDATE_CACHE_STATUS_STANDBY;
		}				
		

	}

	/**
	 * 当有更新操作时，将会等待
	 * @throws InterruptedException 
	 */
	public synchronized void waitManagerReady() throws InterruptedException {
		// Re-checks the status after every wake-up; wait releases this instance's monitor, which
		// the synchronized load methods also hold.
		while(CacheManager.updatingCache == CacheManager.UPDATE_CACHE_STATUS_IN_PROGRESS) {
			wait();
		}		
	}

	/**
	 * The lock is taken only while a swap is flagged; each getter reads a single reference.
	 */
	public final HashMap<String, Area> getHmArea() {
		if (CacheManager.blnUpdateCache) {
			synchronized (CacheManager.objLocker) {
				return CacheManager.hmArea;
			}
		}
		return CacheManager.hmArea;
	}

	public final HashMap<String, List<Area>> getHmAreaList() {
		if (CacheManager.blnUpdateCache) {
			synchronized (CacheManager.objLocker) {
				return CacheManager.hmAreaList;
			}
		}
		return CacheManager.hmAreaList;
	}

	public final HashMap<String, List<Region>> getHmIpRegions() {
		if (CacheManager.blnUpdateCache) {
			synchronized (CacheManager.objLocker) {
				return CacheManager.hmIpRegions;
			}
		}
		return CacheManager.hmIpRegions;
	}
	
	/**
	 * release the space of the map in memory 
	 */
	public void clearMem() {
		
		// After this call, isHasData reports false and binarySearch returns null for every IP.
		CacheManager.hmArea = null;
		CacheManager.hmAreaList = null; 
		CacheManager.lstIp = null; 
		CacheManager.hmIpReps = null; 
		CacheManager.hmIpRegions = null; 
		CacheManager.hmAreaCoordinates = null;
		CacheManager.allAreaCoordRounding = null; 
	}
	

}
