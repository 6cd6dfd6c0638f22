/*
 * Checked exception carrying a string code from the listed constants, a description and an
 * optional underlying exception.
 */
package cn.melneria.whoisfront.util;

public class WhoisException extends Exception 
{
	
	public static String WHOIS_EXCEPTION_ID_AREA_NOT_FOUND="002";
	public static String WHOIS_EXCEPTION_ID_CONNECT_REFUSED="100";
	public static String WHOIS_EXCEPTION_ID_CONNECT_SERVER_NOT_ACCEPT="101";
	public static String WHOIS_EXCEPTION_ID_CONNECT_SERVER_NO_FILE_SEND="102";
	public static String WHOIS_EXCEPTION_ID_GENERATING_MESSAGE_FILE="200";
	public static String WHOIS_EXCEPTION_ID_MESSAGE_FILE_VALID_FAIL="501";
	public static String WHOIS_EXCEPTION_ID_GET_RESPONSE_FAIL="1002";
	public static String WHOIS_EXCEPTION_ID_SERVER_NO_DATA="1003";
		
	public final String exceptionID;
	public final String exceDesc;
	public final Exception systemExceObj;
	
	public WhoisException( String pExceID , String pDesc )
	{
		exceptionID = pExceID;
		exceDesc = pDesc;
		systemExceObj = null;
	}
	
	public WhoisException( String pExceID , String pDesc , Exception pexce )
	{
		exceptionID = pExceID;
		exceDesc = pDesc;
		systemExceObj = pexce;
	}
	
	public String getExceptionID()
	{
		return exceptionID;
	}
	
	/**
	 * Builds for example "(Exception ID:100)refused", with no space before the description. When a
	 * wrapped exception was given, its toString follows on a new line. The wrapped exception is
	 * not passed to the Exception superclass.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("(Exception ID:").append(exceptionID).append(")").append(this.exceDesc);
		if ( this.systemExceObj != null )
		{
			sb.append("\nThe system returned exception:").append(systemExceObj.toString());
		}
		return sb.toString();
	}

}
