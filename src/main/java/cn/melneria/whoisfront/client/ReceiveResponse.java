/*
 * Serves one client connection per thread. After the cache reports ready, it sends a one-line
 * status and reads a single serialized RequestObject. It answers through GetResponse with a
 * serialized ResponseObject, then closes the socket. Every failure is logged through SystemLog
 * rather than propagated, and the finally block closes the streams and socket on all paths.
 */
package cn.melneria.whoisfront.client;

import cn.melneria.whoisfront.publisher.CacheManager;
import cn.melneria.whoisfront.publisher.GetResponse;
import cn.melneria.whoisfront.util.SystemLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

public class ReceiveResponse extends Thread {
	private Socket client;
	private OutputStream clientOut;
	private InputStream clientIn;

	/**
	 * Allowlist applied during deserialization. java.lang.Number is included because resolveClass
	 * is also called for the superclass of Integer and Long.
	 */
	private static boolean isAcceptedClass(String name) {
		return name.startsWith("cn.melneria.whoisfront.")
				|| name.equals("java.util.HashMap")
				|| name.equals("java.lang.String")
				|| name.equals("java.lang.Number")
				|| name.equals("java.lang.Integer")
				|| name.equals("java.lang.Long")
				|| name.equals("java.lang.Boolean");
	}

	/**
	 * If the streams cannot be obtained they stay null; run then fails inside its try block and
	 * the error is logged there.
	 */
	public ReceiveResponse(Socket s) {
		this.client = s;

		try {
			this.clientOut = s.getOutputStream();
			this.clientIn = s.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			SystemLog
					.log()
					.error(
							"Try to init the server thread but exception occurred. \nException info: "
									+ e.toString());
		}
	}

	public void run() {
		try {
			client.setKeepAlive(true);// 启用 TCP Keep-Alive 来测试对方是否存活

			// 等待数据状态就绪
			CacheManager.getInstance().waitManagerReady();

			// 向 Client 发送状态
			if (CacheManager.getInstance().isHasData()) {
				clientOut.write("ready".getBytes());
			} else {
				clientOut.write("noData".getBytes());
			}

			clientOut.write('\n'); // 发送换行符,等client
			clientOut.flush();

			// The ObjectInputStream constructor blocks until it reads the peer's stream header, so
			// the status line is written and flushed before it is created.
			ObjectInputStream objIn = new ObjectInputStream(clientIn) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// A rejected class raises InvalidClassException, which the IOException handler
					// below logs before the socket is closed.
					if (!isAcceptedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unsupported class in request");
					}
					return super.resolveClass(desc);
				}
			};

			// Exactly one request is handled per connection.
			RequestObject requestObj = (RequestObject) objIn.readObject();

			ResponseObject responseObj = GetResponse.getInstance().getResponse(
					requestObj);

			ObjectOutputStream objOut = new ObjectOutputStream(clientOut);
			objOut.writeObject(responseObj);
			objOut.flush();

			objIn.close();
			objOut.close();

		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			e.printStackTrace();
			SystemLog
					.log()
					.error(
							"Try to receive the request but failed. \nIOException info: "
									+ sw.toString());

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			e.printStackTrace();
			SystemLog
					.log()
					.error(
							"Try to receive the request but failed. \nException info: "
									+ sw.toString());
		} finally {
			try {
				if (clientOut != null) {
					clientOut.close();
				}

				if (clientIn != null) {
					clientIn.close();
				}

				if (client != null) {
					client.close();
				}

			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				SystemLog
						.log()
						.error(
								"Try to close the Socket but exception occurred. \nException info: "
										+ e.toString());
			}

		}

	}
}
