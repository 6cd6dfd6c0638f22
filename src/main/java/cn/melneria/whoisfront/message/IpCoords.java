/*
 * Immutable serializable record holding an area code, a parent code, a part number and a coords
 * string, all fixed at construction. toString prints them in brace form, for example
 * {areaCode:12,pAreaCode:1,part:0,coords:...}.
 */
package cn.melneria.whoisfront.message;

import java.io.Serializable;

public class IpCoords implements Serializable {

	private static final long serialVersionUID = -4154478428996441227L;

	public static final String UNDERLINE = "_";

	public static final String TXTNAME = ".txt";

	private int areaCode;

	private int pAreaCode;

	private int part;

	private String coords;

	public IpCoords(int areaCode, int pAreaCode, int part, String coords) {
		this.areaCode = areaCode;
		this.pAreaCode = pAreaCode;
		this.part = part;
		this.coords = coords;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{").append("areaCode:").append(areaCode).append(",")
				.append("pAreaCode:").append(pAreaCode).append(",")
				.append("part:").append(part).append(",").append("coords:")
				.append(coords).append("}");
		return sb.toString();
	}

	public int getAreaCode() {
		return areaCode;
	}

	public int getpAreaCode() {
		return pAreaCode;
	}

	public int getPart() {
		return part;
	}

	public String getCoords() {
		return coords;
	}

}
