/*
 * Loads a zipped data bundle into in-memory lookup tables held by one shared Convertor.
 * RevertFromXML clears that instance and streams the bundle's XML through dom4j SAXReader path
 * handlers, which pass each area, IP_REP_CODES and SITE element to an inner visitor that writes
 * into the outer instance's tables. It then reopens the zip twice, to read ip.txt lines and the
 * per-area polygon text entries. Finally it links the pieces in a fixed order: sub-area
 * coordinates, a one-degree grid of city coordinates, area names, and the area data attached to
 * IPs, regions and replacement entries.
 */
package cn.melneria.whoisfront.transmit;

import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.AreaCoordinates;
import cn.melneria.whoisfront.message.Bounds;
import cn.melneria.whoisfront.message.CoordRoundingArea;
import cn.melneria.whoisfront.message.Ip;
import cn.melneria.whoisfront.message.IpRep;
import cn.melneria.whoisfront.message.Point;
import cn.melneria.whoisfront.message.Polygon;
import cn.melneria.whoisfront.message.Region;
import cn.melneria.whoisfront.util.FileTools;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.VisitorSupport;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * <p>Description: 解析数据压缩包中的行政区域、IP等数据</p> 
 */
public class Convertor extends VisitorSupport {

	/**
	 * Every parsed area keyed by its id attribute string, filled by AreaConvertor.save.
	 */
	public HashMap<String, Area> hmArea;

	/**
	 * Child areas keyed by parent id string; level-1 areas are filed under Area.LIST_PROVINCE, and
	 * every area not named "Whois" is also filed under Area.LIST_ALL.
	 */
	public HashMap<String, List<Area>> hmAreaList;

	/**
	 * One entry per area keyed by id; readAreaCoordTxt appends polygons to it and refineAreaCoord
	 * sets its sub-area list.
	 */
	public HashMap<String, AreaCoordinates> hmAreaCoordinates;

	/**
	 * Grid indexed [truncated longitude][truncated latitude]; each non-null cell lists the level-1
	 * and level-2 areas whose polygon bounding boxes cover that cell, so bounds must truncate into
	 * 0..135 and 0..53.
	 */
	public List<AreaCoordinates>[][] allAreaCoordRounding;
	
	/**
	 * Ids of level-1 and level-2 areas in document order; drives refineAllAreaCoordRound.
	 */
	public List<String> lstCity;

	/**
	 * Filled from the non-empty lines of the ip.txt entry by readIptxt.
	 */
	public List<Ip> lstIp;

	/**
	 * Replacement entries keyed by the code attribute of each IP_REP_CODES element; a repeated
	 * code replaces the earlier list.
	 */
	public HashMap<String, List<IpRep>> hmIpReps;
	
	/**
	 * Regions keyed by the code attribute of each SITE element; a repeated code replaces the
	 * earlier list.
	 */
	public HashMap<String, List<Region>> hmRegion;
	
	/**
	 * Text of the FILE_FLAG element; cleanConvertorBuffer does not reset it, so it keeps the
	 * previous load's value when a new file has no flag.
	 */
	public String dataFileFlag = null;
	
	/**
	 * List of the IP_REP_CODES element being visited; ipRep children append here, so the container
	 * must be visited before its children.
	 */
	private List<IpRep> lstIpRep;
	
	/**
	 * List of the SITE element being visited; region children append here.
	 */
	private List<Region> lstRegion;

	/**
	 * 港澳台地区编码
	 */
	private static final int TAIWAN = 710000;

	private static final int HK = 810000;

	private static final int MACAO = 820000;

	/**
	 * Area相关的临时变量
	 */
	private String tmpArea_id;

	private String tmpArea_name;

	private String tmpArea_pid;

	private String tmpArea_level;

	private String tmpArea_seq;

	/**
	 * Raw coords attribute; readAreaCoordTxt accepts a polygon entry for this area only if the
	 * entry's base name occurs in this string.
	 */
	private String tmpArea_coords;

	/**
	 * Ip相关的临时变量
	 */
	private long tmpIp_ipStart;

	/**
	 * Fields read by IpConvertor.save after its visit has set them.
	 */
	private long tmpIp_ipEnd;

	private String tmpIp_areaId;

	private String tmpIp_location;

	/**
	 * 单例模式
	 */
	private static Convertor conv = null;

	/**
	 * xml文件解析handler
	 */
	public AreaConvertor areaConv = null;

	public IpConvertor ipConv = null;

	public IpRepConvertor ipRepConv = null;
	
	public IpRegionConvertor ipRegionConv = null;

	/**
	 * 获得实例的静态方法
	 * 
	 * @return
	 */
	public static Convertor getInstance() {
		// Created on first call and reused until closeConvertor drops the static reference.
		if (conv != null) {
			return conv;
		}
		conv = new Convertor();
		return conv;
	}

	/**
	 * Builds the four inner visitors and empty tables; the visitors are inner classes, so they
	 * write into this instance's fields.
	 */
	public Convertor() {

		areaConv = new AreaConvertor();
		ipConv = new IpConvertor();
		ipRepConv = new IpRepConvertor();
		ipRegionConv = new IpRegionConvertor();

		hmArea = new HashMap<String, Area>();
		lstCity = new ArrayList<String>();
		hmAreaList = new HashMap<String, List<Area>>();
		hmAreaCoordinates = new HashMap<String, AreaCoordinates>();
		// Raw generic array; every cell starts null and refineAllAreaCoordRound creates lists on
		// demand.
		allAreaCoordRounding = new ArrayList[136][54];
		lstIp = new ArrayList<Ip>();
		hmIpReps = new HashMap<String, List<IpRep>>();
		hmRegion = new HashMap<String, List<Region>>();
	}
	
	/**
	 * Assigns fresh collections instead of clearing, so maps a caller took from an earlier load
	 * keep their contents.
	 */
	public void cleanConvertorBuffer()
	{
		hmArea = new HashMap<String, Area>();
		lstCity = new ArrayList<String>();
		hmAreaList = new HashMap<String, List<Area>>();
		hmAreaCoordinates = new HashMap<String, AreaCoordinates>();
		allAreaCoordRounding = new ArrayList[136][54];
		lstIp = new ArrayList<Ip>();
		hmIpReps = new HashMap<String, List<IpRep>>();
		hmRegion = new HashMap<String, List<Region>>();
		
		tmpArea_id = null;
		
		tmpArea_name = null;

		tmpArea_pid = null;

		tmpArea_level = null;

		tmpArea_seq = null;

		tmpArea_coords = null;

		/**
		 * Ip相关的临时变量
		 */
		 tmpIp_ipStart = 0;

		 tmpIp_ipEnd = 0;

		tmpIp_areaId = null;

		 tmpIp_location = null;		
	}

	/**
	 * close掉解析器
	 */
	public static final void closeConvertor() {
		// The next getInstance call after this builds a new, empty Convertor.
		if (conv != null) {
			conv = null;
		}
	}

	/**
	 * 从数据压缩包中解析数据并进行装配
	 * 
	 * @param fileName
	 * @throws DocumentException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static final Convertor RevertFromXML(String fileName)
			throws DocumentException, IOException, FileNotFoundException {
		// Without this, a second load would append to the first load's lists and maps.
		getInstance().cleanConvertorBuffer();//先清空缓存buffer

		SAXReader reader = new SAXReader();
		// 禁止加载外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A parser that rejects a feature is logged and parsing still proceeds.
			SystemLog.log().error("Could not disable external entities:" + e.getMessage());
		}

		final String dataFileFlagPath = "/WHOIS_DATA/FILE_FLAG";
		reader.addHandler(dataFileFlagPath, new ElementHandler() {
			public void onStart(ElementPath path) {

			}
	
			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				getInstance().dataFileFlag = row.getStringValue();
				// Detaching each finished row keeps the tree from growing while the document
				// streams.
				row.detach();
	
			}
		});		
		/*
		 * 设定行政区域配置数据的处理方法
		 * 
		 */
		final String areaPath = "/WHOIS_DATA/AREAS/area";
		reader.addHandler(areaPath, new ElementHandler() {

			public void onStart(ElementPath path) {

			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				// accept copies the row's attributes into the tmp fields through visit; save must
				// come after it, since it builds the Area from those fields.
				row.accept(getInstance().areaConv);
				row.detach();
				getInstance().areaConv.save();
			}
		});

		/*
		 * 设定ipRep配置数据的处理方法
		 */
		String IpRepPath = "/WHOIS_DATA/IP_REPS/IP_REP_CODES";
		reader.addHandler(IpRepPath, new ElementHandler() {

			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				// dom4j visits the element before its children, so the container creates and
				// registers lstIpRep before any ipRep child is appended.
				row.accept(getInstance().ipRepConv);
				row.detach();
			}
		});
		String IpRegionPath = "/WHOIS_DATA/REGIONS/SITE";
		reader.addHandler(IpRegionPath, new ElementHandler() {

			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				row.accept(getInstance().ipRegionConv);
				row.detach();
			}
		});		
		/*
		 * 从压缩包中读取数据
		 */
		BufferedInputStream in = FileTools.getInputFromZipFile(fileName);
		/*
		 * 将数据转换成 Document
		 */
		try {
			reader.read(in);
			reader = null;
		} finally {
			// Closing in finally releases the stream even when parsing throws.
			in.close();
		}

		// Both text readers must run after XML parsing: polygons attach only to AreaCoordinates
		// that AreaConvertor.save created, and IPs are linked to areas later.
		readIptxt(fileName, getInstance().lstIp);
		readAreaCoordTxt(fileName, getInstance().hmAreaCoordinates);

		/*
		 * 对非xml数据进行装配
		 */
		refineAreaCoord(getInstance().hmAreaCoordinates, getInstance().hmAreaList);
		// Needs the polygons loaded just above; each lstCity id has a coordinates entry because
		// save writes both together.
		refineAllAreaCoordRound(getInstance().allAreaCoordRounding, getInstance().lstCity, getInstance().hmAreaCoordinates);
		/*
		 * 对行政区域数据进行装配
		 */
		refineArea(getInstance().hmArea);
		/*
		 * 对IP数据进行装配
		 */
		refineIp(getInstance().lstIp, getInstance().hmArea);
		/*
		 * 对Region数据进行装配
		 */
		refineRegion(getInstance().hmRegion, getInstance().hmArea);
		/*
		 * 对IpRep数据进行装配
		 */
		refineIpRep(getInstance().hmIpReps, getInstance().hmArea);

		return getInstance();
	}

	/**
	 * Scans the zip entries and reads only a file entry named exactly ip.txt; each non-empty line
	 * goes to Ip.genIp, and null results are dropped.
	 */
	private static final void readIptxt(String fileName, List<Ip> pLstIp) throws IOException {

		InputStream is = new FileInputStream(new File(fileName));

		CheckedInputStream csumi = new CheckedInputStream(is, new Adler32());

		ZipInputStream zipIn = new ZipInputStream(csumi);

		// Decodes with the platform default charset; readLine returns null at the end of the
		// current entry, so the inner loop stops per entry.
		BufferedReader br = new BufferedReader(new InputStreamReader(zipIn));

		ZipEntry zipEntry;
		while ((zipEntry =zipIn.getNextEntry()) != null) {
	
			String entryName = zipEntry.getName();

			try {
				if (!zipEntry.isDirectory() && (entryName == null || "ip.txt".equals(entryName))) {
					String line;		
					while ((line = br.readLine()) != null) {
						if (line.length() == 0) {
							continue;
						}
						Ip ip = Ip.genIp(line);
						if (ip != null) {
							pLstIp.add(ip);
						}
					}
				}
			} catch (IOException e) {
				// An entry that fails to read is logged and the scan moves on to the next entry.
				SystemLog.log().error("Cloud not read file:" + entryName);
			}

		} // end while
		
		// Closing the reader closes the whole chain down to the file stream.
		br.close();
	}

	/**
	 * Reads each zip entry whose name contains a match for the coordinate-file pattern; find
	 * searches anywhere in the path, and each non-empty line of a match becomes one Polygon for
	 * the area coded in the file name.
	 */
	private static final void readAreaCoordTxt(String fileName, HashMap<String, AreaCoordinates> hmAreaCoordinates)
			throws IOException {
		InputStream is = new FileInputStream(new File(fileName));

		// 对读取的压缩文件数据计算Adler32校验和
		CheckedInputStream csumi = new CheckedInputStream(is, new Adler32());

		ZipInputStream zipIn = new ZipInputStream(csumi);

		BufferedReader br = new BufferedReader(new InputStreamReader(zipIn));

		String line;
		ZipEntry zipEntry;
		Pattern pattern = Pattern.compile("((\\d+)_)?(\\d+)_(\\d+).txt");
		
		while ((zipEntry =zipIn.getNextEntry()) != null) {
	
			String entryName = zipEntry.getName();

			try {
				if (zipEntry.isDirectory() || entryName == null) {
					continue;
				}
				Matcher matcher = pattern.matcher(entryName);
				if (matcher.find()) {
					while ((line = br.readLine()) != null) {
						if (line.length() == 0) {
							continue;
						}
						
						// Base name is taken after the last separator, with "/" first turned into
						// "\"; e.g. "data/1_110000_2.txt" gives cname "1_110000_2", parts
						// ["1","110000","2"] and areaCode "110000", while "110000_3.txt" gives
						// areaCode "110000" from two parts.
						entryName = entryName.replaceAll("/", "\\\\");
						int last = entryName.lastIndexOf("\\");
						String txtFileName = entryName.substring(last+1);
						String cname = txtFileName.substring(0, txtFileName.indexOf(".txt"));
						String[] coordStr = cname.split("_");
						String areaCode = null;
						if (coordStr.length == 3) {
							areaCode = coordStr[1];
						} else if (coordStr.length == 2) {
							areaCode = coordStr[0];
						}
						// Any other part count leaves areaCode null, which finds no entry, so the
						// line is dropped without logging; an unknown code is dropped the same
						// way.
						AreaCoordinates areaCoords = hmAreaCoordinates.get(areaCode);
						if (areaCoords != null) {
							String coords = areaCoords.getCoords();
							if (StringUtils.isNotBlank(coords) && coords.indexOf(cname) != -1) {
								List<Polygon> polygons = areaCoords.getPolygon();
								if (polygons == null) {
									polygons = new ArrayList<Polygon>();
								}
								polygons.add(new Polygon(line));
								areaCoords.setPolygon(polygons);
							} else {
								SystemLog.log().error("The coordinates of this area is wrong, areaCode:" + areaCode + ",coords:" + coords + ",cname:" + cname);
								// A file not listed in the area's coords attribute is logged once
								// per line and contributes no polygon.
								continue;//所配文件不包含该区域, 不计数
							}
						}
					}
				}
			} catch (IOException e) {
				SystemLog.log().error("Could not read file:" + entryName);
			}
		} // end while

		br.close();
	}

	/**
	 * 地区坐标信息
	 * 
	 * 主要构造数据：
	 * 1.各个子区域坐标块 AreaCoordinates
	 * 
	 * @param hmAreaCoordinates
	 * @param hmAreaList
	 */
	private static final void refineAreaCoord(HashMap<String, AreaCoordinates> hmAreaCoordinates, HashMap<String, List<Area>> hmAreaList){
		/**
		 * 遍历所有区域, 为其设置子区域的坐标
		 */
		for (String areaCode : hmAreaCoordinates.keySet()) {

			AreaCoordinates areaCoords = hmAreaCoordinates.get(areaCode);
			// 获取所有大区的子区域坐标
			List<Area> areaDefault = hmAreaList.get(areaCode);
			
			if (areaDefault != null && areaDefault.size() > 0) {
				List<AreaCoordinates> subAreaCoordinates = new ArrayList<AreaCoordinates>();
				for (int i = 0, j = areaDefault.size(); i < j; i++) {
					Area area = areaDefault.get(i);
					AreaCoordinates subAreaCoord = hmAreaCoordinates.get(area.getAreaCode() + "");
					if (subAreaCoord != null) {
						subAreaCoordinates.add(subAreaCoord);
					}
				}
				areaCoords.setSubAreaCoordinates(subAreaCoordinates);
			}
		}
	}
	
	/**
	 * 坐标平均分区域
	 * @param hmCoordRoundingAreas
	 * @param hmAreaCoordinates
	 * @param hmAreaList
	 */
	private static final void refineCoordRound(HashMap<String, CoordRoundingArea> hmCoordRoundingAreas, HashMap<String, AreaCoordinates> hmAreaCoordinates, HashMap<String, List<Area>> hmAreaList){
		List<Area> areaDefault = hmAreaList.get(String.valueOf(Area.LIST_PROVINCE));
		if (areaDefault != null&& areaDefault.size() > 0) {
			for (int i = 0, j = areaDefault.size(); i < j; i++) {
				Area area = areaDefault.get(i);
				String proAreaCode = String.valueOf(area.getAreaCode());
				AreaCoordinates proAreaCoordinates = hmAreaCoordinates.get(proAreaCode);

				CoordRoundingArea coordRoundingArea = new CoordRoundingArea();
				coordRoundingArea.setAreaCode(area.getAreaCode());
				coordRoundingArea.setPolygon(proAreaCoordinates.getPolygon());
				List<AreaCoordinates> subAreaCoordinates = proAreaCoordinates.getSubAreaCoordinates();
				if (subAreaCoordinates != null && subAreaCoordinates.size() > 0) {
					HashMap<String, List<AreaCoordinates>> areas = transferFloatCoordToIntCoord(subAreaCoordinates);
					sortAreaCoordForMap(areas);
					coordRoundingArea.setAreas(areas);
				}
				hmCoordRoundingAreas.put(proAreaCode, coordRoundingArea);
			}
		}
	}

	/**
	 * 经纬度小数点取整
	 * @param allAreaCoordRounding
	 * @param lstCity
	 * @param hmAreaCoordinates
	 */
	private static final void refineAllAreaCoordRound(List<AreaCoordinates>[][] allAreaCoordRounding, List<String> lstCity, HashMap<String, AreaCoordinates> hmAreaCoordinates){
		if (lstCity != null && lstCity.size() > 0) {
			for (int l = 0; l < lstCity.size(); l++) {
				AreaCoordinates cityArea = hmAreaCoordinates.get(lstCity.get(l));
				List<Polygon> polygons = cityArea.getPolygon();
				if (polygons != null && polygons.size() > 0) {
					for (int k = 0; k < polygons.size(); k++) {
						Polygon polygon = polygons.get(k);
						Bounds bounds = polygon.getBounds();
						Point southWest = bounds.getSouthWest();
						Point northEast = bounds.getNorthEast();

						int lngMin = (int)southWest.getLng();
						int latMin = (int)southWest.getLat();
						int lngMax = (int)northEast.getLng();
						int latMax = (int)northEast.getLat();

	    				for (int i = lngMin; i <= lngMax; i++) {
	    					for (int j = latMin; j <= latMax; j++) {
	    						List<AreaCoordinates> list = allAreaCoordRounding[i][j];
	    						if (list == null) {
	    							list = new ArrayList<AreaCoordinates>();
	    						}
	    						// A city with several polygons over one cell is added once per
	    						// polygon; sorting after each add keeps every cell list ordered by
	    						// AreaCoordinates' natural order.
	    						list.add(cityArea);
	    						Collections.sort(list);
	    	    				allAreaCoordRounding[i][j] = list;
	    					}
	    				}
					}
				}
			}
		}
	}

	/**
	 * Same truncated bounding-box walk as the grid, but keyed by genKeyArray strings in a map; the
	 * lists are left unsorted for sortAreaCoordForMap.
	 */
	private static final HashMap<String, List<AreaCoordinates>> transferFloatCoordToIntCoord(List<AreaCoordinates> subAreaCoordinates){

		HashMap<String, List<AreaCoordinates>> areas = new HashMap<String, List<AreaCoordinates>>();

		if (subAreaCoordinates != null && subAreaCoordinates.size() > 0) {
			for (int i = 0, j = subAreaCoordinates.size(); i < j; i++) {
				// 获取子区域的坐标信息
				AreaCoordinates areaCoordinates = subAreaCoordinates.get(i);
				List<Polygon> polygons = areaCoordinates.getPolygon();
				// 获取子区域的区域范围坐标点包络
				if (polygons != null && polygons.size() > 0) {
					for (int k = 0; k < polygons.size(); k++) {
						Polygon polygon = polygons.get(k);
						Bounds bounds = polygon.getBounds();
						Point southWest = bounds.getSouthWest();
						Point northEast = bounds.getNorthEast();

						int lngMin = (int)southWest.getLng();
						int latMin = (int)southWest.getLat();
						int lngMax = (int)northEast.getLng();
						int latMax = (int)northEast.getLat();

	    				String[] keys = Convertor.genKeyArray(lngMin, latMin, lngMax, latMax);
	    				for (int m = 0; m < keys.length; m++) {
	    					String key = keys[m];
    						List<AreaCoordinates> areaList = areas.get(key);
    						if (areaList == null) {
    							areaList = new ArrayList<AreaCoordinates>();
    						}
    						areaList.add(areaCoordinates);
    						areas.put(key, areaList);
	    				}
					}
				}
			}
		}
		return areas;

	}

	private static final void sortAreaCoordForMap(Map<String, List<AreaCoordinates>> areas){
		for (String key : areas.keySet()) {
			List<AreaCoordinates> areaList = areas.get(key);
			if (areaList != null && areaList.size() > 0) {
				Collections.sort(areaList);
			}
		}
	}

	/**
	 * Produces one "lng,lat" key per integer pair in the inclusive rectangle, longitude outermost;
	 * e.g. (116, 39, 117, 40) gives "116,39", "116,40", "117,39", "117,40".
	 */
	public static final String[] genKeyArray(int lngMin, int latMin, int lngMax, int latMax){

		int gapLng = (lngMax - lngMin) + 1;
		int gapLat = (latMax - latMin) + 1;

		StringBuilder sb= new StringBuilder();
		for (int i = 0; i < gapLng; i++) {
			int lng = lngMin + i;
			for (int j = 0; j < gapLat; j++) {
				int lat = latMin + j;
				sb.append(lng + "," + lat).append(";");
			}
		}
		if (sb.length() > 1) {
			// Removes the trailing ";" before splitting.
			sb.deleteCharAt(sb.length()-1);
		}
		String[] keys = sb.toString().split(";");
		return keys;
	}

	/**
	 * 私有方法, 对Region的数据进行装配
	 * 
	 */
	private static final void refineRegion(HashMap<String, List<Region>> hmRegion,
			HashMap<String, Area> hmArea) {

		Iterator<List<Region>> lstRegions = hmRegion.values().iterator();
		while (lstRegions.hasNext()) {
			List<Region> lstRegion = lstRegions.next();
			for (Region region : lstRegion) {
				region.setAreas(hmArea);
			}
		}
	}

	/**
	 * 私有方法, 对Area的数据进行装配
	 * 
	 */
	private static final void refineArea(HashMap<String, Area> hmArea) {
		Iterator<Area> lstAreas = hmArea.values().iterator();
		while (lstAreas.hasNext()) {
			lstAreas.next().setAreaIdAndName(hmArea);
		}
	}

	/**
	 * 私有方法, 对Ip的数据进行装配
	 */
	private static final void refineIp(List<Ip> lstIp, HashMap<String, Area> hmArea) {
		for (Ip ip : lstIp) {
			String[][] areaIdAndNames = hmArea.get(ip.getAreaCode() + "").getAreaNames();
			if (areaIdAndNames != null) {
				ip.setArea(areaIdAndNames[1][0], areaIdAndNames[1][1],
						areaIdAndNames[1][2]);
			}
		}
	}

	/**
	 * 私有方法, 对IpRep的数据进行装配
	 * 
	 */
	private static final void refineIpRep(HashMap<String, List<IpRep>> hmIpReps, HashMap<String, Area> hmArea) {

		Iterator<List<IpRep>> itLstIpReps = hmIpReps.values().iterator();
		while (itLstIpReps.hasNext()) {
			for (IpRep ipRep : itLstIpReps.next()) {
				int reAreaCode = ipRep.getReAreaCode();
				if (reAreaCode == 0) {
					continue;
				}
				Area reArea = hmArea.get(reAreaCode + "");
				if (reArea == null || reArea.getAreaNames() == null) {
					continue;
				}
				String[] areaNames = reArea.getAreaNames()[1];
				ipRep.setReAreaInfo(areaNames[0], areaNames[1], areaNames[2]);
			}
		}
	}

	/**
	 * <p>Description: 行政区域信息的解析器</p> 
	 */
	private class AreaConvertor extends VisitorSupport
	{
		/**
		 * Parses the tmp fields, so a missing or non-numeric id, pid, lev or seq throws
		 * NumberFormatException and stops parsing.
		 */
		public void save()
		{
			int level = Integer.parseInt(tmpArea_level);
			Area area = new Area(Integer.parseInt(tmpArea_id), tmpArea_name, Integer
					.parseInt(tmpArea_pid), level, Integer.parseInt(tmpArea_seq), tmpArea_coords);
			hmArea.put(tmpArea_id, area);
			if(level == 1 || level == 2)
			{
				lstCity.add(tmpArea_id);
			}
			/**
			 * 一级区域归到编码1下
			 * 名字为Whois的区域不计算进去
			 */
			if (level == 1) {
				tmpArea_pid = String.valueOf(Area.LIST_PROVINCE);
			}
			List<Area> areaDefault = hmAreaList.get(tmpArea_pid);
			// 获取所有区域的列表
			List<Area> areaAll = hmAreaList.get(String.valueOf(Area.LIST_ALL));
			if (areaDefault == null) {
				areaDefault = new ArrayList<Area>();
				hmAreaList.put(tmpArea_pid, areaDefault);
			}
			if (areaAll == null) {
				areaAll = new ArrayList<Area>();
				hmAreaList.put(String.valueOf(Area.LIST_ALL), areaAll);
			}
			// An area named "Whois" still enters hmArea and hmAreaCoordinates; it is left out only
			// of the child and all-area lists.
			if (!tmpArea_name.equals("Whois")) {
				areaDefault.add(area);
				areaAll.add(area);
			}
			AreaCoordinates areaCoords = new AreaCoordinates();
			areaCoords.setAreaCode(Integer.parseInt(tmpArea_id));
			areaCoords.setpAreaCode(Integer.parseInt(tmpArea_pid));
			areaCoords.setAreaLevel(level);
			areaCoords.setCoords(tmpArea_coords);
			hmAreaCoordinates.put(tmpArea_id, areaCoords);
		}
		

		/**
		 * Only the area element itself sets the fields; visits to its attributes or children
		 * change nothing.
		 */
		public void visit(Element el)
		{
			if (el.getName().equals("area"))
			{
				tmpArea_id = el.attributeValue("id");
				tmpArea_name = el.attributeValue("nme");
				tmpArea_pid = el.attributeValue("pid");
				tmpArea_level = el.attributeValue("lev");
				tmpArea_seq = el.attributeValue("seq");
				tmpArea_coords = el.attributeValue("coords");
			}
		}

	}

	/**
	 * <p>Description: IP信息的解析器</p> 
	 */
	private class IpConvertor extends VisitorSupport
	{
		/**
		 * Builds an Ip from the fields set by the preceding visit and appends it to lstIp.
		 */
		public void save()
		{
			Ip ip = new Ip(tmpIp_ipStart, tmpIp_ipEnd, Integer.parseInt(tmpIp_areaId),
					tmpIp_location);

			lstIp.add(ip);
		}

		public void visit(Element el)
		{
			if (el.getName().equals("ip"))
			{
				// st and en must be numeric strings, or Long.parseLong throws.
				tmpIp_ipStart = Long.parseLong(el.attributeValue("st"));
				tmpIp_ipEnd = Long.parseLong(el.attributeValue("en"));
				tmpIp_areaId = el.attributeValue("aId");
				tmpIp_location = el.attributeValue("loc");
			}
		}
	}

	/**
	 * <p>Description: IP优化数据的解析器</p> 
	 */
	private class IpRepConvertor extends VisitorSupport
	{


		/**
		 * A container element opens and registers a new list; each following ipRep child appends
		 * to it. aId must be numeric, while a missing or empty reAId becomes 0.
		 */
		public void visit(Element el)
		{
			if (el.getName().equals("ipRep")) {

  				int areaId = Integer.parseInt(el.attributeValue("aId"));
				String reProvince = el.attributeValue("rePro");
				String reCity = el.attributeValue("reCity");
				String reAreaCodeStr = el.attributeValue("reAId");
				int reAreaCode = Integer.parseInt(reAreaCodeStr == null || reAreaCodeStr.length() == 0 ? "0" : reAreaCodeStr);
				IpRep ipRep = new IpRep(areaId, reProvince, reCity, reAreaCode);
				lstIpRep.add(ipRep);
			} else if (el.getName().equals("IP_REP_CODES")) {
				lstIpRep = new ArrayList<IpRep>();
				String ipOptCode = el.attributeValue("code");
				hmIpReps.put(ipOptCode, lstIpRep);
			}
		}
	}	
	/**
	 * <p>Description: 区域数据的解析器</p> 
	 */
	private class IpRegionConvertor extends VisitorSupport
	{


		/**
		 * Same container-then-children scheme as IpRepConvertor: a SITE opens and registers a new
		 * list, each region appends to it, and REGIONS is passed over.
		 */
		public void visit(Element el)
		{
			if (el.getName().equals("region")) {
				String name = el.attributeValue("name");
				String areaIds = el.attributeValue("aIds");
				Region region = new Region(name, areaIds);
				lstRegion.add(region);
			} else if (el.getName().equals("REGIONS")) {
				
			} else if (el.getName().equals("SITE")) {
				lstRegion = new ArrayList<Region>();
				String regionCode = el.attributeValue("code");
				hmRegion.put(regionCode, lstRegion);
			}
		}
	}	
}
