package TALTATIX;

/** Class SMSClientException is the exception we call everywhere in this library.
 */
public class SMSClientException extends Exception
{
	public SMSClientException(String message)
	{
		super("SMSClientException: " + message);
	}
}
