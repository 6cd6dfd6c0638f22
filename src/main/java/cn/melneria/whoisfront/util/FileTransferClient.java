/*
 * Takes the host part from a server string written as host, underscore, port.
 */
package cn.melneria.whoisfront.util;

public class FileTransferClient {

	/**
	 * "ip_port" 中的 ip
	 */
	public static String extractHostIP(String hostAndPort) {
		int sep = hostAndPort.indexOf('_');
		return sep < 0 ? hostAndPort : hostAndPort.substring(0, sep);
	}
}
