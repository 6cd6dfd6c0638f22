/*
 * Validates the text inputs of coordinate lookups and tests whether a point lies in any of a list
 * of polygons. checkCoordinates parses "lng,lat" and accepts only points inside the grid that the
 * two size constants describe. isLocationInArea stops at the first polygon that contains the
 * point, using an even-odd ray-crossing test.
 */
package cn.melneria.whoisfront.util;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.message.Point;
import cn.melneria.whoisfront.message.Polygon;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 坐标与级别参数的检查，以及点与多边形的位置判断
 * 
 */
public class GeoUtils {

	/**
	 * 坐标索引矩阵的大小（经度 0-135，纬度 0-53），见 CacheManager
	 */
	private static final int GRID_LNG_SIZE = 136;
	private static final int GRID_LAT_SIZE = 54;

	/**
	 * 空值视为合法，由调用方取默认值；否则只能由数字组成
	 */
	public static boolean isNumeric(String str) {
		// Null and blank both return true. Otherwise only digits pass: "12" passes, while "-1" and
		// "1.5" fail.
		return StringUtils.isBlank(str) || StringUtils.isNumeric(str);
	}

	public static boolean isDouble(String str) {
		return AbstractService.isDouble(str);
	}

	/**
	 * "lng,lat"，两者都是数字，且落在坐标索引矩阵之内
	 */
	public static boolean checkCoordinates(String coordinates) {
		if (StringUtils.isBlank(coordinates)) {
			return false;
		}
		String[] lnglat = coordinates.split(Polygon.COMMA);
		if (lnglat.length != 2 || !isDouble(lnglat[0]) || !isDouble(lnglat[1])) {
			return false;
		}
		double lng = Double.parseDouble(lnglat[0]);
		double lat = Double.parseDouble(lnglat[1]);
		// Ranges are half-open: lng 135.99 passes, while 136 and 200 fail. This is why "200,39.9"
		// gives no answer.
		return lng >= 0 && lng < GRID_LNG_SIZE && lat >= 0 && lat < GRID_LAT_SIZE;
	}

	/**
	 * 坐标查询支持的级别：1 省，2 市，3 区县
	 */
	public static boolean checkLevel(int level) {
		return level >= 1 && level <= 3;
	}

	/**
	 * 点是否落在任一多边形之内（射线法）
	 */
	public static boolean isLocationInArea(Point point, List<Polygon> polygons) {
		if (polygons == null) {
			return false;
		}
		for (Polygon polygon : polygons) {
			if (isPointInPolygon(point, polygon.getPoints())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPointInPolygon(Point point, List<Point> points) {
		boolean inside = false;
		double x = point.getLng();
		double y = point.getLat();
		// j trails i by one and starts at the last vertex, so each edge (j, i), including the
		// closing edge, is tested exactly once.
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			Point pi = points.get(i);
			Point pj = points.get(j);
			// The first test needs the edge to cross the horizontal line through y, which also
			// keeps the denominator below from being zero. The second checks that the crossing
			// lies right of x. Each such crossing flips inside, so an odd count means the point is
			// inside.
			if ((pi.getLat() > y) != (pj.getLat() > y)
					&& x < (pj.getLng() - pi.getLng()) * (y - pi.getLat())
							/ (pj.getLat() - pi.getLat()) + pi.getLng()) {
				inside = !inside;
			}
		}
		return inside;
	}
}
