/*
 * Serializable, mutable coordinate record for an area, with optional child records and a polygon
 * list. Its natural order puts areas whose first polygon has a longer point string first.
 */
package cn.melneria.whoisfront.message;

import java.io.Serializable;
import java.util.List;

public class AreaCoordinates implements Serializable, Comparable<AreaCoordinates> {
    private static final long serialVersionUID = 1L;

    private int areaCode;
    private int pAreaCode;
    /**
     * Children are filled only through the setter; nothing here builds them from pAreaCode.
     */
    private List<AreaCoordinates> subAreaCoordinates;
    private List<Polygon> polygon;
    private int areaLevel;

    private String coords;

    /**
     * Leaves out the child and polygon lists and prints only the codes, the level and the raw
     * coords.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{")
        .append("areaCode:").append(areaCode).append(",")
        .append("pAreaCode:").append(pAreaCode).append(",")
        .append("areaLevel:").append(areaLevel).append(",")
        .append("coords:").append(coords)
        .append("}");
        return sb.toString();
    }

    public int getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public int getpAreaCode() {
        return pAreaCode;
    }

    public void setpAreaCode(int pAreaCode) {
        this.pAreaCode = pAreaCode;
    }

    public List<AreaCoordinates> getSubAreaCoordinates() {
        return subAreaCoordinates;
    }

    public void setSubAreaCoordinates(List<AreaCoordinates> subAreaCoordinates) {
        this.subAreaCoordinates = subAreaCoordinates;
    }

    public List<Polygon> getPolygon() {
        return polygon;
    }

    public void setPolygon(List<Polygon> polygon) {
        this.polygon = polygon;
    }

    public int getAreaLevel() {
        return areaLevel;
    }

    public void setAreaLevel(int areaLevel) {
        this.areaLevel = areaLevel;
    }

    public String getCoords() {
        return coords;
    }

    public void setCoords(String coords) {
        this.coords = coords;
    }

	@Override
	public int compareTo(AreaCoordinates o) {
		List<Polygon> polygons1 = this.polygon;
		List<Polygon> polygons2 = o.getPolygon();
		if (polygons1 == null) {
			return polygons2 == null ? 0 : 1;
		} else if (polygons2 == null) {
			return -1;
		}
		Polygon p1 = polygons1.get(0);
		Polygon p2 = polygons2.get(0);
		if (p1.strPoints.length() < p2.strPoints.length()) {
			return 1;
		} else if (p1.strPoints.length() > p2.strPoints.length()) {
			return -1;
		} else {
			// 首个多边形坐标长度相同时，按地区编码排序
			return String.valueOf(this.getAreaCode()).compareTo(
					String.valueOf(o.getAreaCode()));
		}

	}
}
