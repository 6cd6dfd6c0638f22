/*
 * Runs one background thread that listens on the configured file-transfer port and routes each
 * accepted socket by its first text line. startup creates and starts the shared instance. run
 * binds the ServerSocket and accepts clients in a loop. For each client it reads the command under
 * the configured read timeout, then hands the socket to a ReceiveMessageFile or ReceiveResponse
 * thread, or closes it. shutdown closes the listening socket, which ends the loop, and interrupts
 * the thread. responeReady and receiveOneLine are static line helpers for the handler threads.
 */
package cn.melneria.whoisfront.util;

import cn.melneria.whoisfront.client.ReceiveResponse;
import cn.melneria.whoisfront.publisher.ReceiveMessageFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransferServer extends Thread 
{
	/**
	 * The one instance created by startup; shutdown does not clear it, so a later startup call
	 * only updates oneTime and returns.
	 */
	private static FileTransferServer fileserver = null;
	private ServerSocket server;
	
	public final static String FILE_TRANSFER_PUT_MESSAGE_FILE = "put message file";
	public final static String FILE_TRANSFER_GET_COUNTING_RECORD_FILE = "get record file";
	public final static String FILE_TRANSFER_REPLY_READY = "ready";
	public final static String FILE_TRANSFER_REPLY_NO_DATA = "noData";
    public static final String CLIENT_REQUEST = "client request";
	
	public static boolean oneTime = false;
	
	public FileTransferServer()
	{
		
	}
	
	public static FileTransferServer getServerThread()
	{
		return fileserver;
	}
	
	public static final int BUFFER_SIZE = 1024*16;

	public static void startup(boolean oneTime) throws IOException
	{
		// oneTime is assigned before the null check, so calling startup again while the thread
		// exists still changes the mode of the running loop.
		FileTransferServer.oneTime = oneTime;
		if(fileserver != null)
			return;
		fileserver = new FileTransferServer();
		fileserver.start();
	}
	
	/**
	 * Closes the server socket and interrupts the File Transfer Server thread.
	 * @return always true.
	 */
	public static boolean shutdown()
	{
		if(fileserver == null)
			return true;
		// Closing the socket makes a blocked accept throw, and run then leaves its loop because
		// isClosed turns true.
		if( fileserver.server != null && !fileserver.server.isClosed() )
		{
			try {
				fileserver.server.close();
			} catch (IOException ioe) {
				StringWriter sw = new StringWriter();
				ioe.printStackTrace(new PrintWriter(sw));
				SystemLog.log().error("Try to shutdown the File Transfer Server but exception occurred.\n"+"the exception info:"+sw.toString());
			}
		}
		fileserver.interrupt();
		
		return true;
	}
	
	/**
	 * Returns true when the client was rejected and its socket already closed;
	 * NetworkUtil.CheckConnectClient signals rejection by throwing any exception.
	 */
	private boolean blockConnect(Socket socketCl)
	{
		String remoteIP = socketCl.getInetAddress().getHostAddress();
		SystemLog.log().debug("The remote address:"+remoteIP);
		
		String hostName = socketCl.getInetAddress().getHostName();
		
		SystemLog.log().debug("The remote host:"+hostName);
		try
		{
		    NetworkUtil.CheckConnectClient(remoteIP, hostName);
		}catch(Exception ade)
		{
			try {
				socketCl.close();
			}catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				SystemLog.log().error("Force to break the connection from "+remoteIP+", but exception occurred.\n"+"the exception info:"+sw.toString());
			}
			SystemLog.log().info(ade.toString());
			return true;
		}
		return false;
	}
	
	public void run()
	{
		try
		{
			this.server = new ServerSocket();
			// Reuse is enabled before bind so the port can be bound again while earlier
			// connections on it are still in TIME_WAIT.
			this.server.setReuseAddress(true);
			this.server.bind(new InetSocketAddress(Config.FILE_TRANSFER_SERVER_SOCKET_PORT));
		}catch( Exception e )
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			SystemLog.log().error("Exception occurred in FileTransferServer running. \n"+sw.toString());
			return;
		}
		
		while( !this.server.isClosed() )
		{
			Socket client = null;
			try 
			{
				client = this.server.accept();
				// Bounds the wait for the command line; a client that sends nothing in time raises
				// a timeout exception, and the catch below closes its socket.
				client.setSoTimeout(Config.SERVER_SOCKET_TIME_OUT_IN_MILLSECOND);
				BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String requestCommand = br.readLine();
				if( requestCommand == null )
				{
					client.close();
					continue;
				}
				if( FileTransferServer.FILE_TRANSFER_PUT_MESSAGE_FILE.equalsIgnoreCase(requestCommand))
				{
				     // Commands match case-insensitively, and only file uploads pass the address
				     // check; a rejected socket is already closed, and continue still runs the
				     // finally block.
				     if( blockConnect(client) )
						 continue;
				     ReceiveMessageFile rec = new ReceiveMessageFile(client);
				     rec.start();
				}else if( CLIENT_REQUEST.equalsIgnoreCase(requestCommand) ){
				    ReceiveResponse receive = new ReceiveResponse(client);
				    receive.start();
			    }else
				{
					SystemLog.log().warn("Invalid FileTransferServer request:"+requestCommand);				
					client.close();
				}				
			}catch( Exception e )
			{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				SystemLog.log().error("Exception occurred in FileTransferServer running. \n"+sw.toString());
				try {
					if( client != null )
						client.close();
				} catch (IOException ioe) {
				}
			}finally
			{
				// Runs after every pass through the loop, including the continue paths and failed
				// accepts, so oneTime mode stops after the first one.
				if( oneTime )
				{
					shutdown();
					return;
				}
			}
		}
	}
  
	/**
	 * As the request Socket to send "ready" as reply
	 *  
	 * */
	public static void responeReady(Socket client) throws IOException
	{
		// Sends the bytes of "ready" in the platform default charset followed by a newline, so a
		// peer reading lines sees exactly one line.
		OutputStream reply = client.getOutputStream();
		reply.write(FILE_TRANSFER_REPLY_READY.getBytes());
		reply.write('\n');
		reply.flush();
	}
	
	/**
	 * Reads one line from the Socket with a new BufferedReader.
	 * No reply is sent to the request Socket.
	 * 
	 * @param client A Socket object that will be used to receive the one line String
	 * @return the one line String received from the Socket
	 * @throws IOException
	 */
	public static String receiveOneLine(Socket client) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
		String readLine = br.readLine();
		br = null;
		return readLine;//equal to br.readLine();
	}
	
	
	
}
