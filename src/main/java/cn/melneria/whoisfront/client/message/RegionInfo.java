/*
 * Groups a list of AreaInfo objects under one region name. toString embeds the list's own
 * toString, so each area appears in AreaInfo's brace form.
 */
package cn.melneria.whoisfront.client.message;

import java.util.List;

/**
 * 用于定义大区域的地区信息对象的属性及方法
 * 
 */
public class RegionInfo {

	private String regionName;
	private List<AreaInfo> areas;
	
	public RegionInfo(String regionName, List<AreaInfo> areas){
		this.regionName = regionName;
		this.areas = areas;
	}

	public String getRegionName() {
		return regionName;
	}
	
	public List<AreaInfo> getAreas() {
		return areas;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("{")
		.append("regionName:").append(this.regionName).append(",")
		.append("areas:").append(this.areas).append("}");

		return sb.toString();
	}
	
}
