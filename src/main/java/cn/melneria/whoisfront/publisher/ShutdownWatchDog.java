/*
 * Servlet context listener whose destroy callback stops the file transfer server and then tells
 * the distributor that this server is going down; startup does nothing.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.util.FileTransferServer;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Server shutdown listeners of the IpServer.
 */
public class ShutdownWatchDog implements ServletContextListener {
	public void contextInitialized(ServletContextEvent evt) {
	}

	public void contextDestroyed(ServletContextEvent evt) {

		try {
			// Shutdown the file transfer server
			FileTransferServer.shutdown();

			// If the transfer server shutdown throws, this call is skipped and only the log
			// records the failure.
			RegisterServer.shutdownServer();

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			e.printStackTrace(w);

			SystemLog.log().error(
					"The server is going down but exception occurred.\n"
							+ "the exception info:" + sw.toString());
		}
	}
}
