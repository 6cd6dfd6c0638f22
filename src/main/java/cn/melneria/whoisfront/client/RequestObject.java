/*
 * Serializable request that RequestClient sends: an int method code plus a map of string
 * parameters. The map is held as passed, with no copy, and the serialVersionUID must agree on both
 * ends of the socket.
 */
package cn.melneria.whoisfront.client;

import java.io.Serializable;
import java.util.HashMap;

public class RequestObject implements Serializable{

	private static final long serialVersionUID = -6903593157237401148L;

	private int methodCode;
	private HashMap<String, String> requestValues;

	public RequestObject(int code,HashMap<String, String> value) {
		this.methodCode = code;
		this.requestValues = value;
	}

	public int getMethodCode() {
		return methodCode;
	}
	
	public HashMap<String, String> getRequestValues() {
		return requestValues;
	}
	
}
