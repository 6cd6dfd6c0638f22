/*
 * Tells a distributor service about this back-end instance over HTTP, with a POST to register and
 * a GET to announce shutdown. Both calls build a query from the distribute action, this server's
 * identity (a configured host, or the local IP plus "_" plus the transfer port) and the
 * application name; registration also sends the file flag read from the local data file.
 * Exceptions are caught and logged, and a failed registration returns a fixed failure string.
 */
package cn.melneria.whoisfront.publisher;

import cn.melneria.whoisfront.transmit.Convertor;
import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTools;
import cn.melneria.whoisfront.util.FileTransferClient;
import cn.melneria.whoisfront.util.NetworkUtil;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.BufferedInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

public class RegisterServer {

	public static final String REGISTER_RESULT_REGISTERED_AND_NOT_MESSAGE_UPDATE = "Server is registered and not updated message sent.";

	public static final String REGISTER_RESULT_REGISTERED_AND_STARTED_MESSAGE_UPDATE = "Server is registered and started the message sending.";

	public static final String REGISTER_RESULT_REGISTERED_FAILURE = "Server is not registered with some reason.";

	public static final String REGISTER_PARAMETER_DISTRIBUTE_REGISTER = "distribute=register";

	public static final String REGISTER_PARAMETER_DISTRIBUTE_SHUTDOWN = "distribute=shutdown";

	public static final String REGISTER_PARAMETER_SERVER = "server";

	public static final String REGISTER_PARAMETER_FILE_FLAG = "fileflag";

	public static final String REGISTER_PARAMETER_APP_NAME = "appname";

	/**
	 * Inform the distributor about the shutdowning of current back-end server.
	 * According to the registered link parameters, passed to the distributor in
	 * GET request.
	 */
	public static final void shutdownServer() {
		try {
			String url = RegisterServer.REGISTER_PARAMETER_DISTRIBUTE_SHUTDOWN
					+ "&" + RegisterServer.REGISTER_PARAMETER_SERVER + "="
					+ RegisterServer.getLocalHost() + "&"
					+ RegisterServer.REGISTER_PARAMETER_APP_NAME + "="
					+ Config.APP_NAME;

			String registerServerLink = Config.REGISTER_SERVER_LINK;
			// A link ending in "?" or "&" is used as is; otherwise "&" is added if it already has
			// a query and "?" if it does not.
			if (!registerServerLink.endsWith("?")
					&& !registerServerLink.endsWith("&")) {
				if (registerServerLink.indexOf("?") > 0) {
					registerServerLink += "&";
				} else {
					registerServerLink += "?";
				}
			}
			url = registerServerLink + url;
			// Inform the distributor about the shutdowning of this application.
			NetworkUtil.getHttpURLContent(url, "get");
		} catch (Exception eLog) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			eLog.printStackTrace(w);
			SystemLog
					.log()
					.error(
							"Try to inform distributor the shutdowning of current server but failed. \nException info: "
									+ sw.toString());
		}
	}

	/**
	 * Get the IP of current machine which will be used to identify this
	 * application instance in distributor.
	 *
	 * @return
	 */
	private static final String getLocalHost() {
		// A configured host takes precedence; if the local address cannot be resolved, hostIP
		// stays null and appears as text in the query.
		String hostIP = Config.REGISTER_LOCAL_HOST;
		if (hostIP == null || hostIP.length() == 0) {
			try {
				hostIP = InetAddress.getLocalHost().getHostAddress() + "_"
						+ Config.FILE_TRANSFER_SERVER_SOCKET_PORT;
			} catch (Exception e) {
				SystemLog.log().error(
						"Try to retrieve the local host's IP but failed. "
								+ e.toString());
			}
		}
		return hostIP;
	}

	/**
	 * Register current application instance in distributor, according to the
	 * registered link parameters, passed to the distributor in POST request.
	 */
	public static final String registerServer() {
		try {
			String localHost = RegisterServer.getLocalHost();
			String url = RegisterServer.REGISTER_PARAMETER_DISTRIBUTE_REGISTER
					+ "&" + RegisterServer.REGISTER_PARAMETER_SERVER + "="
					+ localHost + "&"
					+ RegisterServer.REGISTER_PARAMETER_FILE_FLAG + "="
					+ RegisterServer.getFileFlagStr() + "&"
					+ RegisterServer.REGISTER_PARAMETER_APP_NAME + "="
					+ Config.APP_NAME;

			String registerServerLink = Config.REGISTER_SERVER_LINK;
			if (!registerServerLink.endsWith("?")
					&& !registerServerLink.endsWith("&")) {
				if (registerServerLink.indexOf("?") > 0) {
					registerServerLink += "&";
				} else {
					registerServerLink += "?";
				}
			}
			url = registerServerLink + url;

			// When the register link contains this machine's IP, the distributor runs on the same
			// host, so registration waits DELAY_REGISTER_IN_SECOND before posting.
			if (Config.REGISTER_SERVER_LINK
					.indexOf(FileTransferClient.extractHostIP(localHost)) != -1) {
				int delay = 0;
				try {
					delay = Config.DELAY_REGISTER_IN_SECOND;
				} catch (Exception e) {
					SystemLog
							.log()
							.error(
									"Try to retrieve the vairalbe Delay_Register_In_Second but failed. "
											+ e.toString());
				}
				SystemLog
						.log()
						.info(
								"Since the back-end server is running in the same machine, so the registration will be delay for "
										+ delay + " seconds.");
				NetworkUtil.sleep(delay);
			}

			SystemLog.log().debug("register url:" + url);
			String reply = NetworkUtil.getHttpURLContent(url, "post");
			SystemLog.log().debug("register result:" + reply);
			// The distributor's reply is returned unchanged.
			return reply;
		} catch (Exception eLog) {
			eLog.printStackTrace();
			SystemLog.log().error("Exception info: " + eLog.getMessage());
		}

		// Reached only after an exception.
		return RegisterServer.REGISTER_RESULT_REGISTERED_FAILURE;
	}

	/**
	 * Get the FileFlag which is defined in the generated message file. The file
	 * flag is used to judge whether current data file is the latest published one?
	 * 
	 * @return
	 */
	public static final String getFileFlagStr() {
		String baseFilePath = Config.GEN_MESSAGE_FILE_NAME;
		// With no data file there is no flag, so an empty string is sent.
		if (!FileTools.isFileExists(baseFilePath)) {
			return "";
		}

		SAXReader reader = new SAXReader();
		String dataFileFlagPath = "/WHOIS_DATA/FILE_FLAG";

		// The handler stores the text of /WHOIS_DATA/FILE_FLAG in the shared Convertor field and
		// detaches the element so that it is not kept in the tree.
		reader.addHandler(dataFileFlagPath, new ElementHandler() {
			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {

				Element row = path.getCurrent();

				Convertor.getInstance().dataFileFlag = row.getStringValue();

				row.detach();
			}
		});

		try {
			// The data file arrives over the network, so external entities are not resolved.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The data file is read as a zip archive and closed automatically after parsing.
			try (BufferedInputStream in = FileTools
					.getInputFromZipFile(baseFilePath)) {
				reader.read(in);
				reader = null;
			}

		} catch (DocumentException doce) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			doce.printStackTrace(w);

			SystemLog.log().error(
					"Try to get FileFlag......failed." + "\nException info: "
							+ sw.toString());

		} catch (Exception e) {

			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			e.printStackTrace(w);

			SystemLog.log().error(
					"Try to get FileFlag......failed." + "\nException info: "
							+ sw.toString());
		}

		// Returns the shared field, so if parsing fails or the file lacks a FILE_FLAG element, the
		// value left by an earlier read is returned.
		return Convertor.getInstance().dataFileFlag;
	}
}
