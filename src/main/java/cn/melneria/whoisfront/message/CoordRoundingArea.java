/*
 * Mutable, non-serializable holder that pairs an area code and its polygons with a map from string
 * keys to lists of AreaCoordinates. The setters store the given references directly.
 */
package cn.melneria.whoisfront.message;

import java.util.HashMap;
import java.util.List;

public class CoordRoundingArea {
	private int areaCode;
	private List<Polygon> polygon;
	private HashMap<String, List<AreaCoordinates>> areas;
	
	public int getAreaCode() {
		return areaCode;
	}
	
	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	public List<Polygon> getPolygon() {
		return polygon;
	}

	public void setPolygon(List<Polygon> polygon) {
		this.polygon = polygon;
	}

	public HashMap<String, List<AreaCoordinates>> getAreas() {
		return areas;
	}

	public void setAreas(HashMap<String, List<AreaCoordinates>> areas) {
		this.areas = areas;
	}
	
	
}
