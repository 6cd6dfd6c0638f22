/*
 * Lazily creates and caches two commons-logging loggers: log() returns one named after this class,
 * logIntf() one named areaCoord; each is created on its first call.
 */
package cn.melneria.whoisfront.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemLog 
{
	private static Log logger = null;
	private static Log loggerIntf = null;
	
	public static Log log()
	{
		if(logger != null)
			return logger;
		
		logger = LogFactory.getLog(SystemLog.class);
		return logger;
	}
	
	public static Log logIntf()
	{
		if(loggerIntf != null) {
			return loggerIntf;

		}

		loggerIntf = LogFactory.getLog("areaCoord");

		return loggerIntf;

    }

}
