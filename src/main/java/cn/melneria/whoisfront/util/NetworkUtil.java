/*
 * Network helpers: IPv4 validation and conversion to a number, an HTTP fetch, a sleep in seconds,
 * and a gate that admits a peer only if it matches the host in Config.REGISTER_SERVER_LINK, either
 * by name or by any address that host resolves to.
 */
package cn.melneria.whoisfront.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Pattern;

public class NetworkUtil {

	private static final Pattern IP_PATTERN = Pattern
			.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	/**
	 * 是否为点分十进制的 IPv4 地址
	 */
	public static boolean isIp(String ip) {
		return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
	}

	/**
	 * IPv4 地址转为长整数；不是 IPv4 地址时返回 -1，不落在任何区间
	 */
	public static long Ip2Long(String ip) {
		if (!isIp(ip)) {
			return -1;
		}
		long ret = 0;
		for (String part : ip.trim().split("\\.")) {
			ret = (ret << 8) | Long.parseLong(part);
		}
		return ret;
	}

	/**
	 * 以 GET 或 POST 请求 url，返回应答内容
	 */
	public static String getHttpURLContent(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method.toUpperCase());
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(60 * 1000);
		// For an error status, HttpURLConnection.getInputStream throws IOException; the finally
		// block still disconnects.
		try (InputStream in = conn.getInputStream()) {
			return new String(OssUtil.getByteArrayFromOssFile(in), "UTF-8").trim();
		} finally {
			conn.disconnect();
		}
	}

	public static void sleep(long seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can see it. The sleep then ends early and
			// nothing is thrown.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 只接受 Register_Server_Link 所指的分发服务器推送数据文件，否则抛出异常
	 */
	public static void CheckConnectClient(String remoteIP, String hostName) throws IOException {
		String distributor = new URL(Config.REGISTER_SERVER_LINK).getHost();
		// A name match accepts without any DNS lookup; otherwise every resolved address of the
		// distributor is compared with remoteIP.
		if (distributor.equalsIgnoreCase(hostName)) {
			return;
		}
		for (InetAddress address : InetAddress.getAllByName(distributor)) {
			if (address.getHostAddress().equals(remoteIP)) {
				return;
			}
		}
		// SecurityException is unchecked. The declared IOException covers a malformed link or an
		// unknown host.
		throw new SecurityException("Access denied: " + remoteIP + "(" + hostName
				+ ") is not the distributor " + distributor);
	}
}
