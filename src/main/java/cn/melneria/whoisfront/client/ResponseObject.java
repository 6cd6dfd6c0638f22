/*
 * Serializable reply that carries exactly one result. Each constructor fills a single field and
 * leaves the others null, so callers must check which getter returns a non-null value. Its
 * contents must pass RequestClient's class filter to be read.
 */
package cn.melneria.whoisfront.client;

import cn.melneria.whoisfront.message.Area;
import cn.melneria.whoisfront.message.Ip;

import java.io.Serializable;
import java.util.List;

public class ResponseObject implements Serializable{

	private static final long serialVersionUID = 8362432936548451383L;

	private Ip ip;
	private List<?> list;
	private Area area;
	private String location;
	
	public ResponseObject(List<?> list) {
		this.list = list;
	}
	
	public ResponseObject(Ip ip) {
		this.ip = ip;
	}
	
	public ResponseObject(Area area) {
		this.area = area;
	}
	
	public ResponseObject(String location) {
		this.location = location;
	}

	public Ip getIp() {
		return ip;
	}

	public List<?> getList() {
		return list;
	}

	public Area getArea() {
		return area;
	}

	public String getLocation() {
		return location;
	}
	
}
