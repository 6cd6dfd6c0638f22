/*
 * Loads IP data into the CacheManager cache, either from a zipped XML payload fetched through
 * OssUtil or by registering with a service center through RegisterServer and falling back to a
 * local data file. load() is the entry point. In OSS mode it compares the remote file flag with
 * ConvertorForOss's current flag, and downloads and parses only when they differ. Otherwise it
 * loops on registration, sleeping longer after repeated failures, until a known reply, a usable
 * local file or a time limit ends the loop. getFileFlagStr and getInputFromZipFile read the flag
 * from the payload's first zip entry, and the class-wide lock on load() keeps scheduled and direct
 * calls from overlapping.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.transmit.ConvertorForOss;
import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTools;
import cn.melneria.whoisfront.util.FileTransferServer;
import cn.melneria.whoisfront.util.NetworkUtil;
import cn.melneria.whoisfront.util.OssUtil;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

public class StartupForCs {

    private static final String HTTP_PARAMETER_STARTUP_FLAG_VALUE_START = "start";
	/**
	 * Set only after the registration path finishes without an exception, so later calls skip
	 * registration; the OSS path returns before setting it, so each call in OSS mode re-checks the
	 * remote flag.
	 */
	private static boolean hasLoaded = false;
	/**
	 * Flag parsed from the most recent OSS payload, written by loadOssFile.
	 */
	private static String fileFlag = "";

	 public synchronized static void load() {            
	    
	    if (hasLoaded)
	    	return;
	    	
	    if (Config.IS_USE_OSS_GET_IPFILE) {
	    	SystemLog.log().info("--get Whois_IP_File from oss");
	    	// False only when both flags are non-blank and equal, so a blank flag on either side
	    	// forces a download.
	    	boolean isDownLoad = compareFileFlagBetweenOssAndCache();
	    	// 只有在数据不一致的时候才去更新
	    	if (!isDownLoad) {
	    		return;
	    	}
	    	byte[] ipData = OssUtil.downLatestFile();
			try {
		    	loadOssFile(ipData);
			} catch (IOException | DocumentException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				SystemLog.log().error("Failed to update the ip data. Exception info: " + sw.toString());
			}
			ipData = null;
	    	return;
	    	
	    }
	        // Retry state: iRetry counts failures since the last back-off step, sleepSeconds is
	        // the pause after each failure, and firstRetryTime marks the first back-off step, with
	        // 0 meaning not yet reached.
	        int iRetry = 0;
	        long sleepSeconds = 3;
	        long maxRetryTimeInMinutes = Config.REGISTER_FAIL_RETRY_MAX_TIME;//MINUTES
	        long firstRetryTime = 0;
	        try {
	            //Register server to this service center.
				boolean useLocal = true;
	        	for (;;) {
			        String reply = RegisterServer.registerServer();

			        // Replies must match these texts exactly; any other reply, including null,
			        // counts as a failure because equals is called on the constant.
			        if ("Server is registered and started the message sending.".equals(reply)) {
			            //After server register, this service center need to receive it's data. 
			            FileTransferServer.startup(true);//start file transfer server in command line

			            // 需要等待一段时间给启动内存配置文件的时间
			            for (int i = 0; !CacheManager.getInstance().isHasData() && i < 30; i++) {
			            	// Polls up to 30 times so load() does not return before the cache
			            	// holds data, but after the last poll it breaks out the same way even
			            	// if the cache is still empty.
			            	NetworkUtil.sleep(1);
			            }
			            break;
			        } else if ("Server is registered and not updated message sent.".equals(reply)) {
			        	// With this reply the existing local file is loaded through doAction.
			        	doAction(HTTP_PARAMETER_STARTUP_FLAG_VALUE_START);
			        	break;
			        }
			        else if (++iRetry > 3) {
			        	
			            //Try to update data in local machine directly.
			            if (useLocal) {
				        	// Reached on the fourth failure in a row, since ++iRetry > 3. The
				        	// local file is tried once per load() call and is used only when it
				        	// exists with a positive modified time.
				        	String baseFilePath = Config.GEN_MESSAGE_FILE_NAME;
				        	long existFile = 0;
				        	if (FileTools.isFileExists(baseFilePath)) {
				        		File fM = new File(baseFilePath);
				        		existFile = fM.lastModified();
				        	}
				        	if (existFile > 0) {
								SystemLog.log().warn("System is going up with the local old ip data due to failed registering, the ip data file's modified time:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(existFile)));
			                    doAction(HTTP_PARAMETER_STARTUP_FLAG_VALUE_START);
			                    break;
				        	}
			                useLocal = false;
			            }
			            if (firstRetryTime == 0)
			            {
			            	// The time limit is measured from the first back-off step, not from
			            	// the first registration attempt.
			            	firstRetryTime = System.currentTimeMillis();
			            }
			            // A limit of zero or less gives up at the first back-off step; a limit of
			            // 5 allows 5 * 60 * 1000 = 300,000 ms after firstRetryTime.
			            if (maxRetryTimeInMinutes <= 0
			            	|| System.currentTimeMillis() - firstRetryTime > maxRetryTimeInMinutes * 60 * 1000)
			            {
			                SystemLog.log().warn("It's at least failed to register for " + maxRetryTimeInMinutes + " minutes, system is going up with no any ip data.");
			                break;
			            }

			            //Ok, can not retry it too fast, increase seconds.
			            sleepSeconds *= 10;
			            // Back-off trace: failures 1 to 3 sleep 3 each; the 4th raises the pause
			            // to 30 and resets the count; failures 5 to 7 sleep 30; the 8th raises it
			            // to 300, and so on by factors of ten.
			            iRetry = 0;
			            
			        }
		            NetworkUtil.sleep(sleepSeconds);
					SystemLog.log().warn("It is failed to register myself, will retry after " + sleepSeconds + " seconds.");
	        	}
				// Reached after every break, including giving up with no data, so a later load()
				// will not retry registration.
				hasLoaded = true;
	        } 
	        catch (DocumentException domE) {
	            // Exceptions skip the hasLoaded update, so the next load() runs the whole sequence
	            // again.
	            StringWriter sw = new StringWriter();
	            domE.printStackTrace(new PrintWriter(sw));
	            SystemLog.log().error("Failed to update the ip data. Exception info: " + sw.toString());        
	        }
	        catch (Exception eLog) {
	            StringWriter sw = new StringWriter();
	            eLog.printStackTrace(new PrintWriter(sw));
	            SystemLog.log().error("Exception info: " + sw.toString());        
	        }
	        
	    }
    
    /**
	 * Load the local data file.
	 * 
	 * @throws DocumentException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean loadDataFile()
	        throws DocumentException, IOException, FileNotFoundException {

		// Returns false without touching the cache when the configured file is missing; otherwise
		// it hands the path to CacheManager and returns true.
		String baseFilePath = Config.GEN_MESSAGE_FILE_NAME;
		if (!FileTools.isFileExists(baseFilePath)) {
			SystemLog.log().error("--the base data is not exists, so will not load the local data file.");
			return false;
		}

		CacheManager.getInstance().startUpdateCache(baseFilePath);
        
		return true;
	}

    /**
     * Only a flag equal to start, ignoring case, loads the local file; any other value, including
     * null, returns an empty string and changes nothing. The returned text is also logged and
     * stamps the current time in the locale's long date-time form.
     */
    private static String doAction(String phttpStartFlag)
            throws DocumentException, IOException, FileNotFoundException {
        
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        if (phttpStartFlag != null && phttpStartFlag.equalsIgnoreCase(HTTP_PARAMETER_STARTUP_FLAG_VALUE_START)) {
        	String rtn;
        	if(loadDataFile())
        		rtn = "Cache is updated at " + df.format(new Date(System.currentTimeMillis()));
        	else
        		rtn = "Cache is not updated at " + df.format(new Date(System.currentTimeMillis()));
            SystemLog.log().info(rtn);
        	return rtn;
        }
        else {
	    	return "";
        }
    }
    
    /**
     * Rebuilds the cache only when the payload's flag differs from ConvertorForOss's flag or
     * either one is blank; a flag that cannot be read comes back null, which also forces a
     * rebuild. Returns false only for null or empty input.
     */
    private static boolean loadOssFile(byte[] ipData)
	        throws DocumentException, IOException {

		if (ipData == null || ipData.length == 0) {
			SystemLog.log().error("the base data from oss is not exists, so will not load the local data file.");
			return false;
		}
		boolean needUpdateCache = false;
		try (ByteArrayInputStream totalBufInputStream = new ByteArrayInputStream(ipData);) {
			fileFlag = getFileFlagStr(totalBufInputStream);
			SystemLog.log().info("--Whois_IP_File_Flag:" + fileFlag);
			if ((StringUtils.isBlank(ConvertorForOss.getInstance().dataFileFlag) || StringUtils.isBlank(fileFlag))
					|| !ConvertorForOss.getInstance().dataFileFlag.equals(fileFlag)) {
				needUpdateCache = true;
			}
		} catch (Exception e) {
			// An exception here leaves needUpdateCache false, so the cache keeps its current data.
			e.printStackTrace();
		}
		if (needUpdateCache) {
			SystemLog.log().info("--need to update cache, the ipFile from oss is update!");
			CacheManager.getInstance().startUpdateCacheFromOss(ipData);
		} else {
			SystemLog.log().info("--not need to update cache, the ipFile from oss is not update!");
		}
		return true;
	}

	/**
	 * Returns an empty string for null input and null when /WHOIS_DATA/FILE_FLAG is absent or
	 * parsing fails; if the element occurs more than once, the last one read wins.
	 */
	public static String getFileFlagStr(InputStream inputStream) {
		// One-slot array so the anonymous handler can pass its result back out.
		final String[] dataFileFlag = { null };
		if (inputStream == null) {
			return "";
		}
		SAXReader reader = new SAXReader();
		String dataFileFlagPath = "/WHOIS_DATA/FILE_FLAG";
		reader.addHandler(dataFileFlagPath, new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
				return;
			}

			public void onEnd(ElementPath path) {
				// 处理元素 row
				Element row = path.getCurrent();
				dataFileFlag[0] = row.getStringValue();
				// Detaching the handled element stops dom4j from keeping it in the document being
				// built.
				row.detach();
			}
		});
		// Closing the buffered stream closes the zip and checksum streams and the caller's stream
		// beneath it.
		try (BufferedInputStream in = getInputFromZipFile(inputStream);) {
			reader.read(in);
			reader = null;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			SystemLog.log().error("Try to get FileFlag......failed.\nException info: " + sw.toString());
		}
		return dataFileFlag[0];
	}

	/**
	 * Wraps the stream as checksum, then zip, then buffer. Reads return only the first entry's
	 * uncompressed bytes; if there is no entry, reads hit end of stream at once.
	 */
	public static BufferedInputStream getInputFromZipFile(InputStream is) throws IOException, FileNotFoundException {
		CheckedInputStream csumi = new CheckedInputStream(is, new Adler32());
		java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(csumi);
		BufferedInputStream bis = new BufferedInputStream(zipIn);
		// Must run before any read, because a ZipInputStream yields no data until an entry is
		// opened.
		zipIn.getNextEntry();
		return bis;
	}

	//true:需要下载新文件,false:不需要下载新文件
	public static Boolean compareFileFlagBetweenOssAndCache() {
		// True means download. For example, flags A and A give false, while A and B, or A and a
		// blank flag, give true.
		boolean needDownloadIpFile = false;
		String fileFlagFromOss = OssUtil.getFileFlagFromOss();
		SystemLog.log().info("--down fileFlag from oss is : "+fileFlagFromOss);
		if (!(StringUtils.isBlank(ConvertorForOss.getInstance().dataFileFlag) || StringUtils.isBlank(fileFlagFromOss)) && ConvertorForOss.getInstance().dataFileFlag.equals(fileFlagFromOss)) {
			SystemLog.log().info("--not need to update cache, the ipFile from oss is not update!");
			return needDownloadIpFile;
		}
		needDownloadIpFile = true;
		return needDownloadIpFile;
	}

	public static void main(String[] args) {
		SystemLog.log().info("Start to load ip data online...");

		// load() returns nothing, so the outcome is judged by whether CacheManager holds data
		// afterwards.
		load();

		if(CacheManager.getInstance().isHasData()){
			SystemLog.log().info("Finish to load ip data online...");
		}else{
			SystemLog.log().info("Failed to load ip data online...");
		}
	}
}
