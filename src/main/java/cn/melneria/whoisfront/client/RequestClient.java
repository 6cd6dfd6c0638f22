/*
 * Sends one request to the configured server socket and returns its reply. Each sendRequest call
 * opens its own connection, writes a text line, waits for a one-line answer, then sends one
 * serialized RequestObject, reads back one serialized ResponseObject and closes everything. The
 * singleton has no fields, so concurrent calls share no state.
 */
package cn.melneria.whoisfront.client;

import cn.melneria.whoisfront.util.Config;
import cn.melneria.whoisfront.util.FileTransferServer;
import cn.melneria.whoisfront.util.WhoisException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;

public class RequestClient {
	private static RequestClient requestClient = new RequestClient();

	private RequestClient() {
	}

	public static RequestClient getInstance() {
		return requestClient;
	}

	public ResponseObject sendRequest(RequestObject requestObj)
			throws SocketException, IOException, WhoisException {
		Socket socket = new Socket(Config.SERVER_SOCKET_LINK,
				Integer.valueOf(Config.SERVER_SOCKET_PORT));
		// Reads block for up to 15 × 60 × 1000 = 900000 ms, fifteen minutes, before a
		// SocketTimeoutException ends the call.
		socket.setSoTimeout(Constants.SOCKET_MAX_TIME_IN_MILLSECOND);
		ResponseObject responseObj = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			out = socket.getOutputStream();
			in = socket.getInputStream();
			// 先发送请求信息，再发送具体请求对象
			// 客户端发送
			out.write("client request".getBytes());
			out.write('\n');
			out.flush();
			// 客户端接收，判断服务端是否允许接收请求
			String reply = FileTransferServer.receiveOneLine(socket);
			// A closed stream yields null here, and mapping it to an empty string sends it to the
			// not-accept branch rather than failing on equals.
			reply = (reply == null ? "" : reply);
			// Only the exact line ready continues; noData raises the no-data WhoisException, and
			// any other reply, including an empty one, raises the not-accept one.
			if (reply == null || !reply.equals("ready")) {
				if (reply.equals("noData")) {
					throw new WhoisException(
							WhoisException.WHOIS_EXCEPTION_ID_SERVER_NO_DATA,
							"The server do not has data.");
				} else {
					throw new WhoisException(
							WhoisException.WHOIS_EXCEPTION_ID_CONNECT_SERVER_NOT_ACCEPT,
							"The server do not accept to receive the request.");
				}
			} else {
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(requestObj);
				objOut.flush();

				// Resolution is refused for any class the filter rejects, so an object of another
				// type anywhere in the reply aborts with InvalidClassException.
				ObjectInputStream objIn = new ObjectInputStream(in) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isResponseClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in response");
						}
						return super.resolveClass(desc);
					}
				};
				try {
					responseObj = (ResponseObject) objIn.readObject();
				} catch (ClassNotFoundException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					e.printStackTrace();
					throw new RuntimeException("jar version not avilable");
				}
				objOut.close();
				objIn.close();
			}
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			if (socket != null)
				socket.close();
		}
		return responseObj;
	}

	private static boolean isResponseClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[') {
			i++;
		}
		if (i > 0) {
			if (i >= name.length() || name.charAt(i) != 'L') {
				return true;
			}
			name = name.substring(i + 1, name.length() - 1);
		}
		if (name.startsWith("cn.melneria.whoisfront.")) {
			return true;
		}
		int dot = name.lastIndexOf('.');
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util");
	}
}
