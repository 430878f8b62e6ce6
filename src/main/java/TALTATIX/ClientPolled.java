package TALTATIX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Class ClientPolled exposes two methods, initialise and poll. These methods
    allow the user to receive incoming SMS messages and delivery receipts, as
    well as track tha status of outgoing SMS messages.
 */
public class ClientPolled 
{
	/** variable username stores a valid username supplied in initialise, and
	    used in poll
	*/
	private static String username;
	/** variable password stores a valid password supplied in initialise, and
	    used in poll
	*/
	private static String password;
	/** variable hostURL stores a URL of the SMS Server to connecto to.  This URL
	    is the same for all users.
	*/
	private static String hostURL = 
		"http://sms1.sms-gateway.example:9001/ClientDR/ClientDR?";
	private ClientPolled()
	{
	}
	
	/*****************************************************************************
	Method: initialise
	Parameters: Username and password
	Description: This method sets the username and password for the user for the
		     duration that this method is used.
		
	Return: code: 0 on success
	Package Exceptions: SMSClientException - Thrown if the Username or Password
	    	  	    are null.
	*****************************************************************************/
	public static int initialise(String user, String pass) throws SMSClientException
	{		
		if(user == null || pass == null)
		throw new SMSClientException("initialise@ClientPolled: Username and" +
					     " password cannot be null");
		setUsername(user);
		setPassword(pass);
		
		return 0;
	}
	/** setUsername is a private method which sets the static variable username
	    to the variable user.
	 */
	private static void setUsername(String user)
	{
		username = user;
	}
	
	/** setPassword is a private method which sets the static variable password
	    to the variable pass.
	 */
	private static void setPassword(String pass)
	{
		password = pass;
	}
	
	/*****************************************************************************
	Method: poll
	Description: This method connects to the SMS server over HTTP and retrieves
		     all delivery receipts and incoming messages for the current user
	 Return: msgs: Array of all the delivery receipts with fields of the delivery
	   		  receipt in the 2D array.
	 Package Exceptions: SMSClientException - Thrown if a connection could
	 	      		     not be made for whatever reason.
	*****************************************************************************/
	public static String[][] poll() throws SMSClientException 
	{		
		try 
		{
			// Build the request with USERNAME and PASSWORD
			StringBuffer tmp = new StringBuffer(hostURL);
			tmp.append("UN=");
			tmp.append(URLEncoder.encode(username, "ISO-8859-15"));
			tmp.append("&P=");
			tmp.append(URLEncoder.encode(password, "ISO-8859-15"));
			String data = tmp.toString();
			
			URL url = new URL(data);
			URLConnection conn = url.openConnection();
			// Set 4 second timeout
			// This could be longer for slow links
			conn.setReadTimeout(4000);
			    String tmpStr;
			    try (BufferedReader in = new BufferedReader(new InputStreamReader
			    (conn.getInputStream())))
			    {
			    	tmpStr = in.readLine();
			    }
			
			return IncomingFormat.processIncoming(tmpStr);
		}
		catch(SocketTimeoutException e)
		{
			throw new SMSClientException("(sendSMS@ClientPolled) Read timeout" +
				 " on server.");
		}
		catch (UnknownHostException e)
		{	
			throw new SMSClientException("Internal library error, " +
				 e.getMessage());	 	 
		}
		catch(MalformedURLException e)
		{
			throw new SMSClientException("Internal library error," +
				 " bad server URL: " + e.getMessage());	 	 
		}
		catch(IOException e)
		{
			String ex = e.getMessage();
			if ("Connection reset".equals(ex))
				throw new SMSClientException(e.getMessage());
			else if (ex != null && ex.startsWith("Server"))
			{
				Pattern p = Pattern.compile("^.*code:\\s([0-9]{3}).*$");
				Matcher m = p.matcher(ex);
				if (m.matches())
				{
					ex = m.group(1);
					if (ex.equals("400"))
					{
						throw new SMSClientException("(sendSMS@ClientPolled)" +
						" Bad request message from server");
					}
					if (ex.equals("401"))
					{
						throw new SMSClientException("(sendSMS@ClientPolled)" +
						" Invalid username / password");
					}	
					if (ex.equals("500"))
					{
						throw new SMSClientException("(sendSMS@ClientPolled)" +
						" Internal server error");
					}
					else
						throw new SMSClientException("Unhandled error:" + 
								e.getMessage());
				}
				throw new SMSClientException("");
			}
			else
				throw new SMSClientException(e.getMessage());
		}
	}
}
