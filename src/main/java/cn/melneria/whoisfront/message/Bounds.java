/*
 * Holds a rectangle as its south-west and north-east corner Points; both are fixed at construction
 * and their order is not checked.
 */
package cn.melneria.whoisfront.message;

/**
 * 代表矩形边界：西南角与东北角
 * 
 */
public class Bounds {
	private Point southWest;
	private Point northEast;

	public Bounds(Point southWest, Point northEast) {
		this.southWest = southWest;
		this.northEast = northEast;
	}

	public Point getSouthWest() {
		return southWest;
	}

	public Point getNorthEast() {
		return northEast;
	}
}
