/*
 * Loads a zipped data package into one shared singleton that holds lookup tables for areas, IP
 * ranges, IP redirects and regions. RevertFromOss first resets that instance, then streams the XML
 * through dom4j path handlers; each handler passes a finished element to an inner visitor, which
 * fills the instance's temporary fields and maps. The byte array is then opened twice more as a
 * zip, once to load IP lines from ip.txt and once to load polygon files named by area code. Refine
 * steps then link child coordinates to parents, build an integer longitude/latitude grid of
 * cities, and copy area names into areas, IPs, regions and redirects; they read the maps that
 * parsing builds, so they must run after it.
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
import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTools;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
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

public class ConvertorForOss extends VisitorSupport {

	/**
	 * 数据文件标记（FILE_FLAG 节点的内容）
	 */
	public String dataFileFlag = null;
	/**
	 * 地区索引
	 * 
	 */
	public HashMap<String, Area> hmArea;
	/**
	 * 所有地区列表索引
	 */
	public HashMap<String, List<Area>> hmAreaList;

	/**
	 * 所有地区坐标信息集合索引
	 */
	public HashMap<String, AreaCoordinates> hmAreaCoordinates;
	
	/**
	 * 按整数经纬度格子划分的城市坐标索引（[经度][纬度]）
	 */
	public List<AreaCoordinates>[][] allAreaCoordRounding;

	/**
	 * 所有城市集合
	 */
	public List<String> lstCity;
	/**
	 * IP列表
	 */
	public List<Ip> lstIp;
	
	/**
	 * IP重定向索引
	 */
	public HashMap<String, List<IpRep>> hmIpReps;
	
	/**
	 * IP区域列表得索引
	 */
	public HashMap<String, List<Region>> hmRegion;
	/*************************** 载体对象实例化  ************************/
	/**
	 * 地区信息载体的实例化对象
	 */
	public AreaConvertor areaConv ;

	/**
	 * IP基础信息载体的实例化对象
	 */
	public IpConvertor ipConv ;

	/**
	 * IP重定向信息载体的实例化对象
	 */
	public IpRepConvertor ipRepConv ;

	/**
	 * IP所在区域信息载体的实例化对象
	 */
	public IpRegionConvertor ipRegionConv;
	
	// 载体对象单例
	private static ConvertorForOss conv = null;
	
	/**
	 * Creates the shared instance on first call. The handlers and RevertFromOss all go through
	 * this method, so every parse result lands in one object until closeConvertor drops it.
	 */
	public static ConvertorForOss getInstance() {
		if (conv != null)
			return conv;		
		conv = new ConvertorForOss();
		return conv;
	}
	
	/**
	 * Construction method
	 */
	public ConvertorForOss() {
		// The visitors are inner classes, so they write straight into this instance's maps and
		// temporary fields.
		this.areaConv = new AreaConvertor();
		this.ipConv = new IpConvertor();
		this.ipRepConv = new IpRepConvertor();
		this.ipRegionConv = new IpRegionConvertor();
		this.hmArea = new HashMap<String, Area>();
		this.lstCity = new ArrayList<String>();
		this.hmAreaList = new HashMap<String, List<Area>>();
		this.hmAreaCoordinates = new HashMap<String, AreaCoordinates>();
		// The grid is indexed by truncated longitude, then truncated latitude. Its fixed 136 by 54
		// size means each truncated bound that refineAllAreaCoordRound uses must fall in 0..135
		// and 0..53. Generic array creation needs the raw ArrayList type here.
		this.allAreaCoordRounding = new ArrayList[136][54];
		this.lstIp = new ArrayList<Ip>();
		this.hmIpReps = new HashMap<String, List<IpRep>>();
		this.hmRegion = new HashMap<String, List<Region>>();
	}
	
	/**
	 * 清空载体对象缓存
	 */
	public void cleanConvertorBuffer() {
		// Fresh collections replace the old ones rather than being cleared, so references to the
		// old maps that callers took earlier keep the previous data.
		this.hmArea = new HashMap<String, Area>();
		this.lstCity = new ArrayList<String>();
		this.hmAreaList = new HashMap<String, List<Area>>();
		this.hmAreaCoordinates = new HashMap<String, AreaCoordinates>();
		this.allAreaCoordRounding = new ArrayList[136][54];
		this.lstIp = new ArrayList<Ip>();
		this.hmIpReps = new HashMap<String, List<IpRep>>();
		this.hmRegion = new HashMap<String, List<Region>>();
		// The temporary fields are reset so a new parse starts without attribute values left from
		// the last one.
		tmpArea_id = null;
		tmpArea_name = null;
		tmpArea_pid = null;
		tmpArea_level = null;
		tmpArea_seq = null;
		tmpArea_coords = null;

		tmpIp_ipStart = 0;
		tmpIp_ipEnd = 0;
		tmpIp_areaId = null;
		tmpIp_location = null;
	}

	/**
	 * 关闭载体对象
	 */
	public final static void closeConvertor() {
		// Dropping the static reference makes the next getInstance build a new object with empty
		// collections.
		if (conv != null)
			conv = null;
	}
	
	/*****************   XML 解析BEGIN ******************** */

	private List<IpRep> lstIpRep;
	/**
	 * Holds the region list currently being filled. It is set on a SITE element and appended to by
	 * that element's region children.
	 */
	private List<Region> lstRegion;

	private static final int TAIWAN=710000;
	private static final int HK=810000;
	private static final int MACAO=820000;

	// 解析过程中暂存的地区属性
	private String tmpArea_id;
	/**
	 * Hold one area element's raw attribute strings between AreaConvertor.visit and
	 * AreaConvertor.save.
	 */
	private String tmpArea_name;
	private String tmpArea_pid;
	private String tmpArea_level;
	private String tmpArea_seq;
	private String tmpArea_coords;

	// 解析过程中暂存的IP属性
	private long tmpIp_ipStart;
	/**
	 * Hold one ip element's parsed attributes between IpConvertor.visit and IpConvertor.save.
	 */
	private long tmpIp_ipEnd;
	private String tmpIp_areaId;
	private String tmpIp_location;
	
	/**
	 * 解析XMl文件，并将XML中记录  逐行读出，
	 * @param ipData
	 * @throws DocumentException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public final static ConvertorForOss RevertFromOss(byte[] ipData) 
			 throws DocumentException, IOException, FileNotFoundException {
		
		//载体对象缓存清空
		getInstance().cleanConvertorBuffer();
		//文档读取器
		SAXReader reader = new SAXReader();
		// 不加载外部实体和外部DTD
		try {
			// These settings stop the parser from fetching external entities and DTDs, so it reads
			// only the supplied bytes. If the parser rejects a feature, the exception is swallowed
			// and parsing continues with default settings.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// 解析器不支持这些特性时按默认设置继续
		}
		//作为存放读取数据时间的标记
		String dataFileFlagPath = "/WHOIS_DATA/FILE_FLAG";
		// A handler fires as each matching element closes. Detaching the element afterwards keeps
		// dom4j from holding the whole tree, so large files are processed row by row.
		reader.addHandler(dataFileFlagPath, new ElementHandler() {
			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				// If FILE_FLAG appears more than once, the value read last is kept.
				ConvertorForOss.getInstance().dataFileFlag = row.getStringValue();
				row.detach();
			}
		});
		// 地区数据路径
		String areaPath = "/WHOIS_DATA/AREAS/area";
		reader.addHandler(areaPath, new ElementHandler() {
			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				// accept runs AreaConvertor.visit on this element and its descendants to load the
				// temporary fields. save must come after accept so it reads this element's
				// attributes.
				row.accept(ConvertorForOss.getInstance().areaConv);
				row.detach();
				ConvertorForOss.getInstance().areaConv.save();
			}
		});
		

		// IP 重定向
		String IpRepPath = "/WHOIS_DATA/IP_REPS/IP_REP_CODES";
		reader.addHandler(IpRepPath, new ElementHandler() {
			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				// dom4j visits the parent before its children. The IP_REP_CODES visit therefore
				// creates and registers the list before its ipRep children append to it.
				row.accept(ConvertorForOss.getInstance().ipRepConv);
				row.detach();
			}
		});
		// IP 区域
		String IpRegionPath = "/WHOIS_DATA/REGIONS/SITE";
		reader.addHandler(IpRegionPath, new ElementHandler() {
			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {
				Element row = path.getCurrent();
				// The same parent-first order applies here: the SITE visit creates the list, and
				// its region children fill it.
				row.accept(ConvertorForOss.getInstance().ipRegionConv);
				row.detach();
			}
		});
		// The XML read must finish before the text-file steps, because readAreaCoordTxt attaches
		// polygons only to areas already placed in hmAreaCoordinates.
		try (BufferedInputStream in = FileTools.getInputFromZipFile(ipData)) {
			
			reader.read(in);
			reader = null;
		}
		// refineArea runs later, before the IP, region and redirect steps that read area names.
		readIptxt(ipData,getInstance().lstIp) ;
		/**
		 * 读取区域坐标文件，将多边形坐标填入对应区域
		 * */
		readAreaCoordTxt(ipData,getInstance().hmAreaCoordinates) ;
		
		/**
		 * 完善区域坐标信息
		 */
		refineAreaCoord(getInstance().hmAreaCoordinates, getInstance().hmAreaList);
		
		/**
		 * 完善坐标取整-所有地区平铺索引
		 */
		refineAllAreaCoordRound(getInstance().allAreaCoordRounding, getInstance().lstCity,
				getInstance().hmAreaCoordinates);
		
		/**
		 * 完善地区 信息
		 */
		refineArea(getInstance().hmArea);
		/**
		 * 完善IP 信息
		 */
		refineIp(getInstance().lstIp, getInstance().hmArea);
		/**
		 * 完善区域 信息
		 */
		refineRegion(getInstance().hmRegion, getInstance().hmArea);
		/**
		 * 完善 重定向IP 信息
		 */
		refineIpRep(getInstance().hmIpReps, getInstance().hmArea);

		// Returns the shared instance, now filled.
		return getInstance();
	}
	
	/**
	 * 将ip的文件读取出来并生成ip对象，
	 * @param ipData 压缩包数据
	 * @param pLstIp 储存的ip对象集合
	 * @throws IOException 
	 */
	 @SuppressWarnings("resource")
	private static final void readIptxt(byte[] ipData,List<Ip> pLstIp) throws IOException{
		 
		 // Uses the configured charset, or the platform default when none is configured.
		 String charsetName = Config.OSS_IPFILE_CHARSET != null ? Config.OSS_IPFILE_CHARSET
					: Charset.defaultCharset().name();
		// 定义文件的输入流,ip的文件读取异常
		try (InputStream is = new ByteArrayInputStream(ipData) ; CheckedInputStream csumi = new CheckedInputStream(is, new Adler32());
				// ip文件的path
				ZipInputStream zipIn =new ZipInputStream(csumi) ; 
				// 用BufferReader来读取
				BufferedReader br = new BufferedReader(new InputStreamReader(zipIn,charsetName))) {
			ZipEntry zipEntry;
			// A single reader wraps zipIn across all entries; reading lines until null consumes
			// only the current entry, and then getNextEntry moves on.
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				
				try {
					if (zipEntry.isDirectory()) {
						continue;
					}
					// 检测获取到的文件是否满足标准
					if (entryName != null && !"ip.txt".equals(entryName)) {
						continue;
					}
					
					String line;
					// 读取整行，并将数据存储至IP对象中
					while ((line = br.readLine()) != null) {
						if (line.length() == 0) {
							continue;
						}
						// Blank lines are skipped above. Lines for which genIp returns null are
						// dropped.
						Ip ip = Ip.genIp(line);
						// 集合存储
						if (ip != null) {
							pLstIp.add(ip);
						}
					}
				} catch (IOException ioe) {
					// An IOException while reading one entry is logged, and the loop continues
					// with the next entry instead of aborting.
					SystemLog.log().error("Cloud not read file:" + entryName);
				}
			}

		}
	 }
	/**
	 * 将AreaCoord 存储的name , 获取里面的coord信息
	 * @param ipData
	 * @param hmAreaCoordinates
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	private static final void readAreaCoordTxt(byte[] ipData,HashMap<String, AreaCoordinates> hmAreaCoordinates) throws IOException{
		 
		 String charsetName = Config.OSS_IPFILE_CHARSET != null ? Config.OSS_IPFILE_CHARSET
					: Charset.defaultCharset().name();
		// 定义文件的输入流,ip的文件读取异常
		try (InputStream is = new ByteArrayInputStream(ipData); CheckedInputStream csumi = new CheckedInputStream(is, new Adler32());
				// ip文件的path
				ZipInputStream zipIn = new ZipInputStream(csumi) ; 
				// 用BufferReader来读取
				BufferedReader br = new BufferedReader(new InputStreamReader(zipIn,charsetName))) {
			ZipEntry zipEntry;
			/***
			 * 坐标文件名格式：[前缀_]区域码_序号.txt
			 */
			Pattern pattern = Pattern.compile("((\\d+)_)?(\\d+)_(\\d+).txt");
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				
				try {
					if (zipEntry.isDirectory()) {
						continue;
					}
					// 检测获取到的文件是否满足标准
					if (entryName == null ) {
						continue;
					}
					
					Matcher matcher = pattern.matcher(entryName);
					if(!matcher.find()){ //表示没有上述格式的文件名，跳过
						continue;
					}
					
					String line;
					// 逐行读取多边形坐标
					while ((line = br.readLine()) != null) {
						if (line.length() == 0) {
							continue;
						}
						// Turning slashes into backslashes lets lastIndexOf strip any directory.
						// For example, "a/b/12_110000_1.txt" gives the file name "12_110000_1.txt"
						// and cname "12_110000_1". This is recomputed for each line but gives the
						// same result every time.
						entryName = entryName.replaceAll("/", "\\\\");
						int i = entryName.lastIndexOf("\\");
						String txtFileName = entryName.substring(i+1);
						String cname = txtFileName.substring(0,txtFileName.indexOf(".txt"));
						String[] coordStr = cname.split("_");
						String areaCode = null;
						
						// Three parts mean prefix_code_seq, so the code is the second part; two
						// parts mean code_seq. For example, "12_110000_1" and "110000_2" both give
						// 110000. Any other count leaves areaCode null.
						if(coordStr.length == 3){
							areaCode = coordStr[1];
						}else if(coordStr.length == 2){
							areaCode = coordStr[0];
						}
				        AreaCoordinates areaCoords = hmAreaCoordinates.get(areaCode);
				        if(areaCoords != null) {
				        	String coords =areaCoords.getCoords();
				        	// A polygon is attached only when the area's coords attribute contains
				        	// this file's base name, for example coords containing "110000_1" for
				        	// 110000_1.txt. Each non-blank line becomes one Polygon, and a
				        	// mismatch is only logged.
				        	if(StringUtils.isNotBlank(coords) && coords.indexOf(cname) != -1) {
				        		List<Polygon> polygons = areaCoords.getPolygon();
				        		if (polygons == null) {
				        			polygons = new ArrayList<Polygon>();
				        		}
				        		polygons.add(new Polygon(line));
				        		// Setting the list back is needed when it was created just above.
				        		areaCoords.setPolygon(polygons);
				        	}else{
				        		SystemLog.log().error("The coordinates of this area is wrong, "+"areaCode:"+areaCode+",coords:"+coords+",cname:"+cname);
				        	}
				        }
					}
				} catch (IOException ioe) {
					SystemLog.log().error("Could not read file:" + entryName);
				}
			}
			
		}
	}
	
	/**
	 * 将区域中所有的子区域坐标转化到对应的区域对象中
	 * @param hmAreaCoordinates
	 * @param hmAreaList
	 */
	private static final void refineAreaCoord(HashMap<String, AreaCoordinates> hmAreaCoordinates, HashMap<String, List<Area>> hmAreaList) {
		// hmAreaList is keyed by parent id, so for each area with coordinates it yields the direct
		// children. Their AreaCoordinates are collected in list order, and children without a
		// coordinate entry are skipped. Provinces are filed under LIST_PROVINCE instead of their
		// raw pid, and areas named Whois are never listed, so neither appears as a child here.
		for(String areaCode : hmAreaCoordinates.keySet()) {
			AreaCoordinates areaCoords = hmAreaCoordinates.get(areaCode);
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
	 * 取整后的坐标集合（key:lng+","+lat）
	 * @param hmCoordRoundingAreas
	 * @param hmAreaCoordinates
	 * @param hmAreaList
	 */
	private static final void refineCoordRound(HashMap<String,CoordRoundingArea> hmCoordRoundingAreas,HashMap<String, AreaCoordinates> hmAreaCoordinates,HashMap<String, List<Area>> hmAreaList) {
		//获取所有的省坐标
		List<Area> areaDefault = hmAreaList.get(String.valueOf(Area.LIST_PROVINCE));
		// proAreaCoordinates is found for every listed province, because save puts a coordinate
		// entry for each area it adds to a list.
		if (areaDefault != null && areaDefault.size() > 0) {
			//将 对应的省放入到 CoordRoundingArea 对象中
			for (int i = 0, j = areaDefault.size(); i < j; i++) {
				Area area = areaDefault.get(i);
				String proAreaCode=String.valueOf(area.getAreaCode());
				//获取对应的省的坐标信息
				AreaCoordinates proAreaCoordinates = hmAreaCoordinates.get(proAreaCode);
				//新建省对象
				CoordRoundingArea coordRoundingArea = new CoordRoundingArea();
				coordRoundingArea.setAreaCode(area.getAreaCode());
				coordRoundingArea.setPolygon(proAreaCoordinates.getPolygon());
				//获取对应省下面所有的子区域
				List<AreaCoordinates> subAreaCoordinates=proAreaCoordinates.getSubAreaCoordinates();
				if(subAreaCoordinates != null && subAreaCoordinates.size() > 0){
					//将转化成整型后的坐标信息放入对应的省
					HashMap<String, List<AreaCoordinates>> areas = transferFloatCoordToIntCoord(subAreaCoordinates);
					//为对应的市排序
					sortAreaCoordForMap(areas);
					coordRoundingArea.setAreas(areas);
				}
				hmCoordRoundingAreas.put(proAreaCode, coordRoundingArea);
			}
		}
	}
	
	private static final void refineAllAreaCoordRound(List<AreaCoordinates>[][] allAreaCoordRounding,List<String> lstCity,HashMap<String, AreaCoordinates> hmAreaCoordinates) {
		// lstCity holds the ids of level 1 and level 2 areas, and save gives each of them a
		// coordinate entry. For each polygon's bounding box, the truncated corners give an
		// inclusive range of cells, and the city is added to every cell. For example, a box from
		// (115.4, 39.4) to (117.5, 41.1) covers longitudes 115..117 and latitudes 39..41, which is
		// 9 cells.
		if(lstCity != null && lstCity.size()>0){
			//遍历地级市的坐标信息
			for(int l=0;l<lstCity.size();l++){
				//获取地级市
				AreaCoordinates cityArea=hmAreaCoordinates.get(lstCity.get(l));
				List<Polygon> polygons = cityArea.getPolygon();
				if (polygons != null && polygons.size() > 0) {
					for (int k = 0; k < polygons.size(); k++) {
						Polygon polygon = polygons.get(k);
						Bounds bounds = polygon.getBounds();
						Point southWest = bounds.getSouthWest();
						Point northEast = bounds.getNorthEast();

						int lngMin = (int) southWest.getLng();
						int latMin = (int) southWest.getLat();

						int lngMax = (int) northEast.getLng();
						int latMax = (int) northEast.getLat();
						// The int cast truncates toward zero. A city whose polygons overlap the
						// same cell is added once for each polygon.
						for (int i=lngMin;i<=lngMax;i++) {
							for (int j = latMin; j <= latMax; j++) {
								List<AreaCoordinates> list = allAreaCoordRounding[i][j];
								if (list == null) {
									list = new ArrayList<AreaCoordinates>();
								}
								list.add(cityArea);
								// Re-sorting after each insert keeps every cell list in
								// AreaCoordinates' natural order.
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
	 * 坐标转化之整型。<br>
	 * 将每个子区域多边形外接矩形的经纬度截断取整，<br>
	 * 以覆盖到的每个整数经纬度格子（"lng,lat"）为KEY建立索引。
	 * @param subAreaCoordinates
	 * @return KEY：二维数组表示方式 VALUE：包含该KEY子区域
	 */
	private static final HashMap<String, List<AreaCoordinates>> transferFloatCoordToIntCoord(List<AreaCoordinates> subAreaCoordinates) {
		// This is the same box-to-cell expansion as the grid, but the keys are "lng,lat" strings,
		// so there is no fixed index range. For example, a box (115.4, 39.4)-(116.9, 40.2) files
		// the area under 115,39; 115,40; 116,39 and 116,40.
		HashMap<String, List<AreaCoordinates>> areas = new HashMap<String, List<AreaCoordinates>>();
		if (subAreaCoordinates != null && subAreaCoordinates.size() > 0) {
			for (int i = 0, j = subAreaCoordinates.size(); i < j; i++) {
				AreaCoordinates areaCoordinates = subAreaCoordinates.get(i);
				List<Polygon> polygons = areaCoordinates.getPolygon();
				if (polygons != null && polygons.size() > 0) {
					for (int k = 0; k < polygons.size(); k++) {
						Polygon polygon = polygons.get(k);
						Bounds bounds = polygon.getBounds();
						Point southWest = bounds.getSouthWest();
						Point northEast = bounds.getNorthEast();

						int lngMin = (int) southWest.getLng();
						int latMin = (int) southWest.getLat();

						int lngMax = (int) northEast.getLng();
						int latMax = (int) northEast.getLat();
						//索引的key
						String[] keys = genKeyArray(lngMin, latMin, lngMax, latMax);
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
	
	/**
	 * 为areas中的区域集合排序
	 * @param areas
	 */
	private static final void sortAreaCoordForMap(Map<String, List<AreaCoordinates>> areas) {
		// Sorts each cell's list into AreaCoordinates' natural order.
		for(String key : areas.keySet()) {
			List<AreaCoordinates> areaList = areas.get(key);
			if(areaList != null && areaList.size() > 0) {
				Collections.sort(areaList);
			}
		}
	}
	
	/**
	 * 根据西南角和东北角的经纬度坐标生成索引key的集合
	 * @param lngMin
	 * @param latMin
	 * @param lngMax
	 * @param latMax
	 * @return
	 */
	public final static String[] genKeyArray(int lngMin, int latMin, int lngMax, int latMax) {
		// The gaps are inclusive counts. Longitude is the outer loop, so keys come out
		// longitude-major: genKeyArray(115,39,116,40) gives "115,39", "115,40", "116,39",
		// "116,40".
		int gapLng = lngMax - lngMin + 1;
		int gapLat = latMax - latMin + 1;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < gapLng; i++) {
			int lng = lngMin + i;
			for (int j = 0; j < gapLat; j++) {
				int lat = latMin + j;
				sb.append(lng + "," + lat).append(";");
			}
		}
		// Removes the trailing separator before the keys are split.
		if (sb.length() > 1)
			sb.deleteCharAt(sb.length() - 1);
		String[] keys = sb.toString().split(";");
		
		return keys;
	}
	
	/**
	 * 将每个IP区域里面的areaid 封转成area 列表。
	 * @param hmRegion
	 * @param hmArea
	 */
	private final static void refineRegion(HashMap<String, List<Region>> hmRegion, HashMap<String, Area> hmArea) {
		// Each Region gets the full area map so it can resolve its own area id string into areas.
		Iterator<List<Region>> lstRegions = hmRegion.values().iterator();
		while (lstRegions.hasNext()) {
			List<Region> lstRegion = lstRegions.next();
			for (Region region : lstRegion) {
				region.setAreas(hmArea);
			}
		}
	}

	private final static void refineArea(HashMap<String, Area> hmArea) {
		// Each area resolves its ids and names against the whole map. The lookups run after
		// parsing, so every area is present whichever order the XML listed them in.
		Iterator<Area> lstAreas = hmArea.values().iterator();
		while (lstAreas.hasNext()) {
			lstAreas.next().setAreaIdAndName(hmArea);	
		}
	}
	/**
	 * 还原IP 的多余信息
	 * @param lstIp
	 * @param hmArea
	 */
	private final static void refineIp(List<Ip> lstIp, HashMap<String, Area> hmArea) {
		for (Ip ip : lstIp) {
			// Every IP's area code must exist in hmArea. Row 1 of the names table supplies the
			// three names passed to setArea.
			String[][] areaIdAndNames = hmArea.get(ip.getAreaCode() + "").getAreaNames();
			if (areaIdAndNames != null) {
				ip.setArea(areaIdAndNames[1][0], areaIdAndNames[1][1], areaIdAndNames[1][2]);
			}	
		}
	}
	/**
	 * 完善IP重定向的信息
	 * @param hmIpReps
	 * @param hmArea
	 */
	private final static void refineIpRep(HashMap<String, List<IpRep>> hmIpReps, HashMap<String, Area> hmArea) {
		Iterator<List<IpRep>> itLstIpReps = hmIpReps.values().iterator();

		while (itLstIpReps.hasNext()) {
			List<IpRep> lstIpRep = itLstIpReps.next();
			for (IpRep ipRep : lstIpRep) {
				int reAreaCode = ipRep.getReAreaCode();
				// A code of 0 means no redirect area, since the parser turns a missing or empty
				// reAId into 0. Unknown codes and areas without names are also skipped.
				if (reAreaCode == 0)
					continue;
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
	 * visit copies an area element's attributes into the temporary fields, and save turns them
	 * into an Area plus an AreaCoordinates entry. Integer.parseInt throws on a missing or
	 * non-numeric id, pid, lev or seq, which stops the parse.
	 */
	private class AreaConvertor extends VisitorSupport {
		
		public void save() {
			int level = Integer.parseInt(tmpArea_level);
			Area area = new Area(Integer.parseInt(tmpArea_id), tmpArea_name, Integer.parseInt(tmpArea_pid),
					level, Integer.parseInt(tmpArea_seq), tmpArea_coords);

			hmArea.put(tmpArea_id, area);

			// Areas of levels 1 and 2 feed the city grid built by refineAllAreaCoordRound.
			if (level == 1 || level == 2) {
				lstCity.add(tmpArea_id);
			}

			if (level == 1) {
				// Provinces are regrouped under the LIST_PROVINCE key. The changed pid is also
				// stored as the pAreaCode of their coordinate entry.
				tmpArea_pid = String.valueOf(Area.LIST_PROVINCE);
			}

			List<Area> areaDefault = hmAreaList.get(tmpArea_pid);

			List<Area> areaAll = hmAreaList.get(String.valueOf(Area.LIST_ALL));

			if (areaDefault == null) {
				areaDefault = new ArrayList<Area>();
				hmAreaList.put(tmpArea_pid, areaDefault);
			}

			if (areaAll == null) {
				areaAll = new ArrayList<Area>();
				hmAreaList.put(String.valueOf(Area.LIST_ALL), areaAll);
			}

			// Areas named Whois stay in hmArea and hmAreaCoordinates but are kept out of both
			// child lists.
			if (!tmpArea_name.equals("Whois")) {
				areaDefault.add(area);
				areaAll.add(area);
			}

			// 初始化区域坐标信息
			AreaCoordinates areaCoords = new AreaCoordinates();
			areaCoords.setAreaCode(Integer.parseInt(tmpArea_id));
			areaCoords.setpAreaCode(Integer.parseInt(tmpArea_pid));
			areaCoords.setAreaLevel(level);
			areaCoords.setCoords(tmpArea_coords);
			hmAreaCoordinates.put(tmpArea_id, areaCoords);
		}

		public void visit(Element el) {
			// Only elements named area change the temporary fields; other visited descendants are
			// ignored.
			if (el.getName().equals("area")) {
				tmpArea_id =el.attributeValue("id");
				tmpArea_name =el.attributeValue("nme");
				tmpArea_pid = el.attributeValue("pid");
				tmpArea_level = el.attributeValue("lev");
				tmpArea_seq = el.attributeValue("seq");
				tmpArea_coords = el.attributeValue("coords");
			}
		}
	}

	private class IpConvertor extends VisitorSupport {

		public void save() {
			// Builds an Ip from the temporary fields filled by visit; the area id must be numeric.
			Ip ip = new Ip(tmpIp_ipStart, tmpIp_ipEnd, Integer.parseInt(tmpIp_areaId), tmpIp_location);
			lstIp.add(ip);
		}
		
		public void visit(Element el) {

			if (el.getName().equals("ip")) {
				// st and en are parsed as longs, and a missing attribute makes parsing throw.
				tmpIp_ipStart = Long.parseLong(el.attributeValue("st"));
				tmpIp_ipEnd = Long.parseLong(el.attributeValue("en"));
				tmpIp_areaId = el.attributeValue("aId");
				tmpIp_location =el.attributeValue("loc");

			}
		}
	}

	private class IpRepConvertor extends VisitorSupport {

		public void visit(Element el) {

			if (el.getName().equals("ipRep")) {
				int areaId = Integer.parseInt(el.attributeValue("aId"));
				String reProvince = el.attributeValue("rePro");
				String reCity = el.attributeValue("reCity");
				String reAreaCodeStr = el.attributeValue("reAId");
				// A missing or empty reAId becomes 0, which refineIpRep treats as having no
				// redirect area.
				int reAreaCode = Integer.parseInt(((reAreaCodeStr != null) && (reAreaCodeStr.length() != 0) ? reAreaCodeStr
						: "0"));
				lstIpRep.add(new IpRep(areaId, reProvince, reCity, reAreaCode));

			} else if (el.getName().equals("IP_REP_CODES")) {
				lstIpRep = new ArrayList<IpRep>();
				String ipOptCode = el.attributeValue("code");
				// A repeated code replaces the earlier list in the map.
				hmIpReps.put(ipOptCode, lstIpRep);
			}

		}
	}

	private class IpRegionConvertor extends VisitorSupport {

		public void visit(Element el) {

			if (el.getName().equals("region")) {
				String name = el.attributeValue("name");
				String areaIds = el.attributeValue("aIds");
				lstRegion.add(new Region(name, areaIds));

			} else if (el.getName().equals("REGIONS")) {

			} else if (el.getName().equals("SITE")) {
				lstRegion = new ArrayList<Region>();
				String regionCode = el.attributeValue("code");
				// A repeated SITE code replaces the earlier region list in the map.
				hmRegion.put(regionCode, lstRegion);
			}

		}
	}
	
	/**
     * 复制一个输入流，解决InputStream的流无法重复读的问题
     * @param input 输入流
     * @return
     */
    private static ByteArrayOutputStream cloneInputStream(InputStream input) {
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies until read returns -1, so the whole stream is held in memory. On an
            // IOException the stack trace is printed and null is returned.
            while ((len = input.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos;
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
}
