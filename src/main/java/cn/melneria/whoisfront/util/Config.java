/*
 * Loads every setting into public static fields once, in the static initializer. WebConfig is used
 * when it reports itself enabled, otherwise PropertiesConfig, and each key falls back to the
 * default written beside it when the source leaves it empty. The fields are not final, so later
 * code may reassign them and readers see the last value stored. The OSS settings are first merged
 * into a WhoisOssConfig, whose own values serve as the defaults, and are then copied out.
 */
package cn.melneria.whoisfront.util;

import cn.melneria.whoisfront.IConfig;
import cn.melneria.whoisfront.PropertiesConfig;
import cn.melneria.whoisfront.WebConfig;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Settings, read once when the class loads: from the JNDI environment when it binds
 * Gen_Message_File_Name and BACK_END_SERVER_DISTRIBUTE_FILE (WebConfig), else from the
 * properties files (PropertiesConfig).
 */
public class Config {

	// 数据文件（压缩包）的保存路径
	public static String GEN_MESSAGE_FILE_NAME;

	// 分发服务器注册地址及本机标识（ip_port）
	public static String REGISTER_SERVER_LINK;
	public static String REGISTER_LOCAL_HOST;
	public static String APP_NAME;
	public static int DELAY_REGISTER_IN_SECOND;
	// 注册失败后继续重试的最长时间，单位分钟
	public static int REGISTER_FAIL_RETRY_MAX_TIME;

	// 本机 FileTransferServer
	public static int FILE_TRANSFER_SERVER_SOCKET_PORT;
	public static int SERVER_SOCKET_TIME_OUT_IN_MILLSECOND;

	// 客户端（RequestClient）连接的 FileTransferServer
	public static String SERVER_SOCKET_LINK;
	public static String SERVER_SOCKET_PORT;

	// OSS
	public static boolean IS_USE_OSS_GET_IPFILE;
	public static String OSS_IPFILE_CHARSET;
	public static String BUCKETNAME;
	public static OSS OSS_CLIENT;

	static {
		// The source is chosen before any key is read, so every field comes from the same source.
		IConfig con = new WebConfig();
		if (!con.enabled()) {
			con = new PropertiesConfig();
		}
		GEN_MESSAGE_FILE_NAME = con.getDefaultStringIfEmpty("Gen_Message_File_Name", "base_whois_data.xml.zip");

		REGISTER_SERVER_LINK = con.getDefaultStringIfEmpty("Register_Server_Link", "");
		REGISTER_LOCAL_HOST = con.getDefaultStringIfEmpty("Register_Local_Host", "");
		APP_NAME = con.getDefaultStringIfEmpty("App_Name", "whois2");
		DELAY_REGISTER_IN_SECOND = con.getDefaultIntIfEmpty("Delay_Register_In_Second", 0);
		REGISTER_FAIL_RETRY_MAX_TIME = con.getDefaultIntIfEmpty("Register_Fail_Retry_Max_Time", 0);

		FILE_TRANSFER_SERVER_SOCKET_PORT = con.getDefaultIntIfEmpty("File_Transfer_Server_Socket_Port", 18090);
		SERVER_SOCKET_TIME_OUT_IN_MILLSECOND = con.getDefaultIntIfEmpty("Server_Socket_Time_Out_In_Millsecond", 60000);

		SERVER_SOCKET_LINK = con.getDefaultStringIfEmpty("Server_Socket_Link", "127.0.0.1");
		// SERVER_SOCKET_PORT defaults to the local file server port as a string, so with no
		// settings a client and server meet on 18090. This works only because
		// FILE_TRANSFER_SERVER_SOCKET_PORT is assigned above.
		SERVER_SOCKET_PORT = con.getDefaultStringIfEmpty("Server_Socket_Port", String.valueOf(FILE_TRANSFER_SERVER_SOCKET_PORT));

		WhoisOssConfig oss = new WhoisOssConfig();
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text turns
		// OSS loading off.
		oss.setUseOssGetIpfile(Boolean.parseBoolean(con.getDefaultStringIfEmpty("Is_Use_Oss_Get_Ipfile",
				String.valueOf(oss.isUseOssGetIpfile()))));
		oss.setEndPoint(con.getDefaultStringIfEmpty("Oss_End_Point", oss.getEndPoint()));
		oss.setBuckname(con.getDefaultStringIfEmpty("Oss_Bucket_Name", oss.getBuckname()));
		oss.setAccessKeyId(con.getDefaultStringIfEmpty("Oss_Access_Key_Id", oss.getAccessKeyId()));
		oss.setAccessKeySecret(con.getDefaultStringIfEmpty("Oss_Access_Key_Secret", oss.getAccessKeySecret()));
		oss.setOssIpfileCharset(con.getDefaultStringIfEmpty("Oss_Ipfile_Charset", oss.getOssIpfileCharset()));

		// The copies take the merged values, in which a configured key overrides the
		// WhoisOssConfig default.
		IS_USE_OSS_GET_IPFILE = oss.isUseOssGetIpfile();
		OSS_IPFILE_CHARSET = oss.getOssIpfileCharset();
		BUCKETNAME = oss.getBuckname();
		// 没有访问密钥时不创建客户端
		if (StringUtils.isNotBlank(oss.getAccessKeyId()) && StringUtils.isNotBlank(oss.getAccessKeySecret())) {
			OSS_CLIENT = new OSSClientBuilder().build(oss.getEndPoint(), oss.getAccessKeyId(), oss.getAccessKeySecret());
		}
	}
}
