/*
 * Handles one inbound socket connection as a thread that receives a new data file and reloads the
 * caches from it. It waits until CacheManager reports ready, sends a readiness reply through
 * FileTransferServer, copies the whole input stream into the file at Config.GEN_MESSAGE_FILE_NAME,
 * and then asks CacheManager to rebuild its caches from that file. Failures are logged with stack
 * traces, and the socket is closed in the finally block whatever happens.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTransferServer;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

import org.dom4j.DocumentException;

public class ReceiveMessageFile extends Thread {
	Socket client; // 客户服务请求

	/**
	 * constructor method，赋类的参数的值
	 *
	 * @param pClient
	 */
	public ReceiveMessageFile(Socket pClient) {
		client = pClient;
	}

	/**
	 * XML parse errors and other failures during the cache update are logged here, not rethrown,
	 * so run still closes the socket normally.
	 */
	private void startUpdateCache(String pReceiveFile) {
		try {
			CacheManager.getInstance().startUpdateCache(pReceiveFile);
		}
		catch (DocumentException domE) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			domE.printStackTrace(w);
			SystemLog.log().error(
					"Failed to update the ip data. Exception info: "
							+ sw.toString());
		}
		catch (Exception eLog) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			eLog.printStackTrace(w);
			SystemLog.log().error("Exception info: " + sw.toString());
		}
	}

	@Override
	public void run() {
		try {
			int intReceive; //接收的字节数
			byte[] buf = new byte[FileTransferServer.BUFFER_SIZE];

			client.setKeepAlive(true);

			//检查系统是否初始化完成，资源加载完成后才开始回复发送准备就绪的消息
			CacheManager.getInstance().waitManagerReady();
			FileTransferServer.responeReady(client);
			String fileName = Config.GEN_MESSAGE_FILE_NAME;
			InputStream sinReceive = client.getInputStream();

			// Overwrites any earlier file at the same path.
			FileOutputStream out = new FileOutputStream(fileName);

			try {
				while (true) {
					// Only end of stream (-1) ends the loop, so the copy finishes when the peer
					// closes its side.
					intReceive = sinReceive.read(buf, 0, buf.length);
					if (intReceive == -1) { //数据流结束
						break;
					}

					//文件流写入
					out.write(buf, 0, intReceive);
					out.flush();
				}
			} finally {
				// Closing in finally releases the file even if a read or write fails partway.
				out.close();
			}

			sinReceive.close();
			// The cache is rebuilt only after the whole file has been written and closed.
			startUpdateCache(fileName);
		}
		catch (IOException ioe) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			ioe.printStackTrace(w);
			ioe.printStackTrace();
			SystemLog
					.log()
					.error(
							"Try to receive message file uploading but failed. \nIOException info: "
									+ sw.toString());
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			e.printStackTrace(w);
			SystemLog
					.log()
					.error(
							"Try to receive message file uploading but exception occurred. \nException info: "
									+ sw.toString());
		}
		finally{
			try {
				client.close();
			}catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter w = new PrintWriter(sw);
				e.printStackTrace(w);
				SystemLog
						.log()
						.error(
								"Try to close the TCP Socket connection but failed. \nIOException info: "
										+ sw.toString());
			}
		}
	}

}
