/*
 * Mutable, non-serializable container for the pieces of one loaded data set: an area list, IP
 * ranges, replacement rules and regions grouped by string key, publisher strings, a file flag and
 * coordinate records. Every setter stores the given reference as it is and every getter returns
 * it, so callers share and can change the same collections. Fields that are never set stay null.
 */
package cn.melneria.whoisfront.message;

import java.util.List;
import java.util.Map;

public class IpFile {
	private List<Area> lstArea;
	private List<Ip> lstIp;
	private Map<String, List<IpRep>> hmIpReplace;
	private Map<String, List<Region>> hmRegion;
	private String[] publisher;
	private String fileFlag;
	
	private List<IpCoords> lstIpCoords;

	public List<Area> getLstArea() {
		return lstArea;
	}

	public void setLstArea(List<Area> lstArea) {
		this.lstArea = lstArea;
	}

	public List<Ip> getLstIp() {
		return lstIp;
	}

	public void setLstIp(List<Ip> lstIp) {
		this.lstIp = lstIp;
	}

	public Map<String, List<IpRep>> getHmIpReplace() {
		return hmIpReplace;
	}

	public void setHmIpReplace(Map<String, List<IpRep>> hmIpReplace) {
		this.hmIpReplace = hmIpReplace;
	}

	public String[] getPublisher() {
		return publisher;
	}

	public void setPublisher(String[] publisher) {
		this.publisher = publisher;
	}

	public String getFileFlag() {
		return fileFlag;
	}

	public void setFileFlag(String fileFlag) {
		this.fileFlag = fileFlag;
	}

	public Map<String, List<Region>> getHmRegion() {
		return hmRegion;
	}

	public void setHmRegion(Map<String, List<Region>> hmRegion) {
		this.hmRegion = hmRegion;
	}

	public List<IpCoords> getLstIpCoords() {
		return lstIpCoords;
	}

	public void setLstIpCoords(List<IpCoords> lstIpCoords) {
		this.lstIpCoords = lstIpCoords;
	}
	
}
