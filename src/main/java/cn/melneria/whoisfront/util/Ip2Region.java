/*
 * Offers IP-to-region lookup through the ip2region library. A static initializer runs once, when
 * the class is first used. It sets Config.GEN_MESSAGE_FILE_NAME from WebConfig, or from
 * PropertiesConfig when the web source is disabled, creates that file's parent folder if missing,
 * and opens ip2region.db from the same folder. If opening fails the searcher stays null, and both
 * lookups then return their empty result.
 */
package cn.melneria.whoisfront.util;

import cn.melneria.whoisfront.IConfig;
import cn.melneria.whoisfront.PropertiesConfig;
import cn.melneria.whoisfront.WebConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

import org.lionsoul.ip2region.DataBlock;
import org.lionsoul.ip2region.DbConfig;
import org.lionsoul.ip2region.DbMakerConfigException;
import org.lionsoul.ip2region.DbSearcher;
import org.lionsoul.ip2region.Util;

public class Ip2Region {
	private static DbConfig config = null;
	private static DbSearcher searcher = null;
	private static Logger logger = Logger.getLogger(Ip2Region.class.getName());

	static {
		IConfig con = new WebConfig();
		if (!con.enabled()) {
			con = new PropertiesConfig();
		}
		Config.GEN_MESSAGE_FILE_NAME = con.getDefaultStringIfEmpty("Gen_Message_File_Name", "base_whois_data.xml.zip");
		String genMessageFilePath = new File(Config.GEN_MESSAGE_FILE_NAME).getParent();
		if (genMessageFilePath != null && !FileTools.isFileExists(genMessageFilePath)) {
			new File(genMessageFilePath).mkdirs();
			SystemLog.log()
					.info("ip2region can't find whois message file path:[" + genMessageFilePath + "], auto create it...");
		}

		// With no parent, as for the default name, File takes the child alone, giving ip2region.db
		// in the working directory; for data/x.zip it gives data/ip2region.db.
		String dbPath = new File(genMessageFilePath, "ip2region.db").getPath();

		try {
			config = new DbConfig();
			searcher = new DbSearcher(config, dbPath);
		} catch (DbMakerConfigException e) {
			logger.warning("ip2region config init exception:" + e.getMessage());
		} catch (FileNotFoundException e) {
			logger.warning("ip2region file not found" + e.getMessage());
		}

	}

	public static DataBlock parseIp(String ip) {
		boolean isIpAddress = Util.isIpAddress(ip);
		if (isIpAddress && searcher != null) {
			try {
				DataBlock block = searcher.btreeSearch(ip);
				return block;
			} catch (IOException e) {
				logger.warning("ip2region parse error" + e.getMessage());

			}
		}
		return null;
	}

	/**
	 * Returns the region text, or an empty string when the input is not an IP address, no searcher
	 * exists, the search fails or it finds no block; parseIp returns null in those cases instead.
	 */
	public static String getIP(String ip) {
		String ret ="";
		
		boolean isIpAddress = Util.isIpAddress(ip);
		if (isIpAddress && searcher != null) {
			try {
				DataBlock block = searcher.btreeSearch(ip);
				if(block!=null) {
				   ret=  block.getRegion();
				}
			} catch (IOException e) {
				logger.warning("ip2region parse error" + e.getMessage());

			}
		}
		return ret;
	}

	public static void main(String args[]) throws Exception {
		System.out.println(Ip2Region.parseIp("203.0.113.10").getRegion());

	}
}
