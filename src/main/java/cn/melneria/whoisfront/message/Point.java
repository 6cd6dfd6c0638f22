/*
 * Holds one longitude/latitude pair, built either from two doubles or by parsing a "lng,lat"
 * string.
 */
package cn.melneria.whoisfront.message;

/**
 * 代表一个经纬度坐标点
 * 
 */
public class Point {
	private double lng;
	private double lat;

	public Point(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	/**
	 * @param lngLat "lng,lat"
	 */
	public Point(String lngLat) {
		// Both parts are trimmed before parsing, so " 116.5 , 39.9" works. Text with no separator
		// leaves xy with one element, and xy[1] then throws ArrayIndexOutOfBoundsException.
		String[] xy = lngLat.split(Polygon.COMMA);
		this.lng = Double.parseDouble(xy[0].trim());
		this.lat = Double.parseDouble(xy[1].trim());
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
