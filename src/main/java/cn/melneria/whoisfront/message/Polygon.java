/*
 * Holds a polygon as a list of longitude/latitude points together with its axis-aligned bounding
 * box. It is built either from a ready point list, where findBounds computes the box at once, or
 * from text of "lng,lat" pairs separated by semicolons, which str2list parses into points while
 * widening the box in the same pass. getBounds returns the stored box and recomputes it only when
 * none was stored.
 */
package cn.melneria.whoisfront.message;

import cn.melneria.whoisfront.util.SystemLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 代表区域多边形坐标
 * 
 */
public class Polygon{
	private List<Point> points;
	private Bounds bounds;
    public static final String SEMICOLON = ";"; 
    public static final String COMMA = ","; 
	/**
	 * Raw text the polygon was parsed from; it stays null when the polygon is built from a point
	 * list.
	 */
	public String strPoints;

	public Polygon(List<Point> points) {
		this.points = points;		
		// Bounds are computed eagerly; with fewer than three points findBounds returns null and
		// the bounds field stays unset.
		this.findBounds();
	}
	
	public Polygon(String strPoints){
		this.strPoints = strPoints;
		this.str2list(strPoints);
	}
	
	/**
	 * 获得点集合
	 * 
	 * @return
	 */
	public List<Point> getPoints() {
		return points;
	}
	
	/**
	 * 取得边界
	 * 
	 * @return
	 */
	public Bounds getBounds() {
		if(this.bounds != null) {
			return this.bounds;
		}
		// A missing box triggers a recomputation, which again yields null while there are fewer
		// than three points.
		return this.findBounds();
	}
	
	/**
	 *  计算边界经纬度。
	 * @return
	 *
	 */
	private Bounds findBounds() {
		// Below three vertices no box is formed and the bounds field is left as it was.
		if(points == null || points.size() < 3) {
			return null;
		}
		
		// Minimum and maximum start at the first vertex, so the loop from index 1 only widens
		// them; e.g. points (1,5), (3,2), (2,4) give longitude 1..3 and latitude 2..5.
		Point point0 = points.get(0);
		double lngmin = point0.getLng();
		double lngmax = point0.getLng();
		double latmin = point0.getLat();
		double latmax = point0.getLat();
		int polyCount = points.size();
        for (int i = 1; i < polyCount; ++i) {
        	Point point = points.get(i);
        	double lngtemp = point.getLng();
        	double lattemp = point.getLat();
            if (lngtemp < lngmin) {
            	lngmin = lngtemp;
            }
            if (lngtemp > lngmax) {
            	lngmax = lngtemp;
            }
            if (lattemp < latmin) {
            	latmin = lattemp;
            }
            if (lattemp > latmax) {
            	latmax = lattemp;
            }
        }
        // The first corner holds both minimums and the second both maximums.
        this.bounds = new Bounds(new Point(lngmin, latmin), new Point(lngmax, latmax));
		return this.bounds;
	}

	/**
	 * strPoints to points 
	 * 
	 *
	 */
	private void str2list(String strPoints){
		/*
		 * Valdating strPoints
		 */
		if ((strPoints== null) || strPoints.length() == 0){
			throw new IllegalArgumentException("点阵的字符串不能为空");
		}
		// Example: "113.2,23.1;113.5,23.4" splits into two segments, and each is split on the
		// comma below.
		String[] arrayPoints= strPoints.split(SEMICOLON);
		if ((arrayPoints== null) || arrayPoints.length == 0 ){
			throw new IllegalArgumentException("点阵的字符串格式不对"); 
		}
		
		/*
		 * strPonits to points, and calculate the minX,maxX,minY,maxY.
		 */
		double lngmin = 0;
		double lngmax = 0;
		double latmin = 0;
		double latmax = 0;
		
		this.points = new ArrayList<Point>();
		
		for(int i=0; i<arrayPoints.length; i++){			
			String[]xys = arrayPoints[i].split(COMMA);
			// Segments that are not exactly two comma-separated values are skipped, so the point
			// list can be shorter than the segment count.
			if(xys != null && xys.length == 2){
				Point point = null;
				try{
					double tempX = Double.parseDouble(xys[0].trim());
					double tempY = Double.parseDouble(xys[1].trim());
					// The first parsed point seeds all four extremes; later points only widen them.
					if(this.points.isEmpty()){
						lngmin = tempX;
						lngmax = tempX;
						latmin = tempY;
						latmax = tempY;						
					}else{
						if(tempX < lngmin) lngmin = tempX;
						if(tempX > lngmax) lngmax = tempX;
						if(tempY < latmin) latmin = tempY;
						if(tempY > latmax) latmax = tempY;						
					}
					point = new Point(tempX, tempY);
					this.points.add(point);			
				} catch(Exception e){
					SystemLog.log().error("数据异常，xys=" + xys);
					e.printStackTrace();
				}	
			}						
		}//for
		
		// Unlike findBounds, this sets the bounds whatever the number of parsed points.
		this.bounds = new Bounds(new Point(lngmin, latmin), new Point(lngmax, latmax));

	}	
}
