/*
 * Represents a named group of area ids and resolves those ids into Area objects. The ids are kept
 * as one comma-separated string. setAreas splits that string and looks up each id in a supplied
 * map, appending each result to the area list. genXmlElement writes the name and the raw ids back
 * out as attributes of an empty region element.
 */
package cn.melneria.whoisfront.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 代表区域集合
 * 
 */
public class Region implements Serializable{

	private static final long serialVersionUID = -3866214353120515081L;
	/** 用于XML生成的标签 **/
	public static final String NOTE_TYPE_REGION = "region";
	public static final String NAME = "name";
	public static final String AREA_IDS = "aIds";	
	
	private String name;
	private String aIds;
	private List<Area> areas;
	
	public static final String FIELD_SEP = ","; 
	
	public Region(String name, String aIds){
		this.areas = new ArrayList<Area>();	
		this.name = name;
		this.aIds = aIds;
	}	
	
	/**
	 * according to the filed 'aIds' to generate 'areas'.
	 * 
	 * @param hmArea
	 */
	public void setAreas(HashMap<String, Area> hmArea){
		if(hmArea == null) return;
		// With no map or blank ids the area list is left untouched.
		if(aIds == null || aIds.trim().length() == 0) return;

		String[] ids = aIds.split(FIELD_SEP);
		for(String id : ids) {
			Area area = hmArea.get(id);
			// An id absent from the map appends null; calling this again appends to the existing
			// entries instead of replacing them. E.g. "1,2" adds two entries.
			this.areas.add(area) ;
		}		
		return ;	
	}
	
	/**
	 * 获得区域列表
	 * 
	 * @return
	 */
	public List<Area> getAreas() {
		return this.areas;
	}
	
	/**
	 * 生成Xml形式。
	 * @param region
	 * @return
	 */
	public static String genXmlElement(Region region){
		StringBuffer sb = new StringBuffer();
		// For name "a" and aIds "1,2" the output is <region name="a" aIds="1,2"></region> followed
		// by a newline.
		sb.append("<").append(Region.NOTE_TYPE_REGION);
		sb.append(" ").append(Region.NAME).append("=\"").append(StringEscapeUtils.escapeXml(region.name)).append("\"");
		sb.append(" ").append(Region.AREA_IDS).append("=\"").append(region.aIds).append("\"");
		sb.append(">");
		sb.append("</").append(Region.NOTE_TYPE_REGION).append(">\n");
		
		return sb.toString();
	}
	
	/**
	 * retrieve the field 'name'.
	 * @return
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * retrieve the field 'aIds'.
	 * @return
	 */
	public String getAIds(){
		return this.aIds;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("name:").append(this.name).append(",");
		// Prints the resolved area list, not the raw id string.
		sb.append("areas:").append(this.areas);
		sb.append("}");
		return sb.toString();
	}
}
