/*
 * Servlet that loads IP data into CacheManager when the container initializes it and reloads the
 * local data file on request. init() either pushes the latest OSS payload straight into the cache,
 * or starts FileTransferServer and registers through RegisterServer, retrying with growing sleeps
 * and falling back to the local file. service() reads the startup request parameter. The value
 * start reloads the local file and writes the result text back; refresh writes nothing, and any
 * other value or no value leaves the cache alone and sends an empty body.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTools;
import cn.melneria.whoisfront.util.FileTransferServer;
import cn.melneria.whoisfront.util.NetworkUtil;
import cn.melneria.whoisfront.util.OssUtil;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;

public class StartupServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
    public static final String HTTP_PARAMETER_STARTUP_FLAG = "startup";
    public static final String HTTP_PARAMETER_STARTUP_FLAG_VALUE_START = "start";
    /**
     * Despite the constant's name, its value is refresh, and service() skips doAction for it.
     */
    public static final String HTTP_PARAMETER_STARTUP_FLAG_VALUE_SHUTDOWN = "refresh";
    
    /**
	 * Load the local data file.
	 * 
	 * @throws DocumentException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private boolean loadDataFile()
	        throws DocumentException, IOException, FileNotFoundException {

		// A missing file returns false and leaves the cache as it is; otherwise CacheManager
		// receives the path and true is returned.
		String baseFilePath = Config.GEN_MESSAGE_FILE_NAME;
		if (!FileTools.isFileExists(baseFilePath)) {
			SystemLog.log().error("the base data is not exists, so will not load the local data file.");
			return false;
		}

		CacheManager.getInstance().startUpdateCache(
				baseFilePath);
        
		return true;
	}

    private String doAction(String phttpStartFlag)
            throws DocumentException, IOException, FileNotFoundException {
        
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        // Only start, ignoring case, loads the file; every other flag, null included, returns an
        // empty string.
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
 
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        try {

            String httpStartupFlag = request.getParameter(HTTP_PARAMETER_STARTUP_FLAG);
            // A null parameter still reaches doAction and writes an empty body, so only refresh
            // skips the write completely.
            if (httpStartupFlag == null || !httpStartupFlag.equalsIgnoreCase(HTTP_PARAMETER_STARTUP_FLAG_VALUE_SHUTDOWN)) {
            	// getBytes() encodes the reply text with the platform default charset.
            	response.getOutputStream().write(doAction(httpStartupFlag).getBytes());
            }
        }
        catch (DocumentException domE) {
            // Both failure paths log the stack trace and send a timestamped failure message in
            // place of the result.
            StringWriter sw = new StringWriter();
            domE.printStackTrace(new PrintWriter(sw));
            SystemLog.log().error("Failed to update the ip data. Exception info: " + sw.toString());
            response.getOutputStream().write(("update failed at " + df.format(new Date(System.currentTimeMillis()))).getBytes());
        }
        catch (Exception eLog) {
            StringWriter sw = new StringWriter();
            eLog.printStackTrace(new PrintWriter(sw));
            SystemLog.log().error("Exception info: " + sw.toString());
            response.getOutputStream().write(("update failed at " + df.format(new Date(System.currentTimeMillis()))).getBytes());
        }
        
    }
    
    /**
     * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
    	
    	// In OSS mode the downloaded payload is always loaded into the cache with no flag
    	// comparison, and registration is skipped.
    	if (Config.IS_USE_OSS_GET_IPFILE) {
    		SystemLog.log().info("--get Whois_IP_File from oss");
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
    	
        // The transfer server is started before the first registration attempt, whatever the
        // loop's outcome.
        try {
            //Start file transfer server in command line
            FileTransferServer.startup(false);
            
            // Sleeps start at 3 and grow tenfold after every fourth failure in a row, timed
            // against REGISTER_FAIL_RETRY_MAX_TIME minutes.
            int iRetry = 0;
            long sleepSeconds = 3;
            long maxRetryTimeInMinutes = Config.REGISTER_FAIL_RETRY_MAX_TIME;//MINUTES
            long firstRetryTime = 0;            
			boolean useLocal = true;
            for (;;) {
            	
                //Register server to this service center.
	            String reply = RegisterServer.registerServer();
	
	            // This reply ends the loop at once, without waiting for CacheManager to hold data.
	            if ("Server is registered and started the message sending.".equals(reply)) {
	                //After server register, this service center need to receive it's data. 
	                break;
	            }
	            else if ("Server is registered and not updated message sent.".equals(reply)) {
	            	// With this reply the existing local file is loaded.
	            	doAction(HTTP_PARAMETER_STARTUP_FLAG_VALUE_START);
	            	break;
	            }
	            else if (++iRetry > 3) {
	            	
		            //Try to update data in local machine directly.
	                if (useLocal) {
			        	// From the fourth failure in a row, the local file is tried once and used
			        	// only when its modified time is positive.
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
		            	// The time limit counts from the first back-off step, not from the first
		            	// registration attempt.
		            	firstRetryTime = System.currentTimeMillis();
		            }
		            // A limit of zero or less gives up at the first back-off step, and the servlet
		            // then runs with no IP data.
		            if (maxRetryTimeInMinutes <= 0
		            	|| System.currentTimeMillis() - firstRetryTime > maxRetryTimeInMinutes * 60 * 1000)
		            {
		                SystemLog.log().warn("It's at least failed to register for " + maxRetryTimeInMinutes + " minutes, system is going up with no any ip data.");
		                break;
		            }
		            
		            //Ok, can not retry it too fast, increase seconds.
		            sleepSeconds *= 10;
		            // Trace: failures 1 to 3 sleep 3 each; the 4th raises the pause to 30 and the
		            // next three keep it; the 8th raises it to 300.
		            iRetry = 0;
		            
	            }
	            
	            // Every failed attempt sleeps here, including the one that just raised
	            // sleepSeconds.
	            NetworkUtil.sleep(sleepSeconds);
				SystemLog.log().warn("It is failed to register myself, will retry after " + sleepSeconds + " seconds.");
            
            }
            
        } 
        catch (DocumentException domE) {
            // Exceptions end init() after logging; nothing is rethrown as ServletException, so the
            // servlet still comes up.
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
     * Null or empty input returns false and leaves the cache untouched; otherwise the bytes go to
     * CacheManager with no flag check.
     */
    private boolean loadOssFile(byte[] ipData)
	        throws DocumentException, IOException {

		if (ipData == null || ipData.length == 0) {
			SystemLog.log().error("the base data from oss is not exists, so will not load the local data file.");
			return false;
		}
		
		CacheManager.getInstance().startUpdateCacheFromOss(ipData);
        
		return true;
	}
}
