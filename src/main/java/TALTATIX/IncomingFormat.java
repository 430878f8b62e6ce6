package TALTATIX;

/** Static class for all methods and substantive functionality relating to incoming messages.
 */
 public class IncomingFormat
{
	private IncomingFormat()
	{

	}
	
	/*****************************************************************************
	Method: processIncoming
	Parameters: line - The string to split into fields
	Description: This method defines a delimiter for two incoming message
		     types: SMS message and Delivery Receipts.  It also detects
		     the type of messages and frames them into the return vector.
	 Return: A matrix of each message read from the server
	 Package Exceptions: None
	****************************************************************************/
	public static String[][] processIncoming(String line)
	{
		String [] output = line.split("#");
		
		String [][] retVector = new String[output.length - 1][];
	
		for(int i=1; i<output.length; i++)
		{
			retVector[i-1] = output[i].split(":", -1); 
		}
		
		return retVector;
	}
	
	/*****************************************************************************
	Method: determineType
	Parameters: vec - To be determined between SMS message and DR (delivery rec)
	Description: This method checks whether the parameter passed in is a delivery
		     receipt or SMS message and calls the appropriate method for printing
		     out the contents of the message.
	 Return: void
	 Package Exceptions: None
	*****************************************************************************/
	public static void determineType(String [][]vec)
	{
		for(int i=0; i<vec.length; i++)
		{
			if(vec[i][0].equals("-1"))
			{
				incomingSMS(vec[i]);
			}
			else
			{
				deliveryReceipt(vec[i]);
			}
			System.out.println();
		}
	}
	
	/*****************************************************************************
	Method: deliveryReceipt
	Parameters: vec - the array of fields of the delivery receipt
	Description: Reads each field of the delivery receipt into the output stream
	 Return: void
	 Package Exceptions: None
	*****************************************************************************/
	public static void deliveryReceipt(String[] vec)
	{
		System.out.println("MSGID: " + vec[0]);
		System.out.println("SOURCE: " + vec[1]);
		System.out.println("DESTINATION: " + vec[2]);
		System.out.println("STATUS: " + vec[3]);
		System.out.println("ERRORCODE: " + vec[4]);
		System.out.println("DATETIME: " + vec[5]);
		System.out.println("USERREF: " + vec[6]);
	}
	
	/*****************************************************************************
	Method: incomingSMS
	Parameters: vec - array of strings of all the fields
	Description: Prints all the fields of an incoming SMS
	 Return: void
	 Package Exceptions: None
	*****************************************************************************/
	public static void incomingSMS(String[] vec)
	{
		System.out.println("SOURCE: " + vec[1]);
		System.out.println("DESTINATION: " + vec[2]);
		System.out.println("DCS: " + vec[3]);
		System.out.println("DATETIME: " + vec[5]);
		System.out.println("UDH: " + vec[6]);
		System.out.println("MESSAGE: " + new String(hexDecode(vec[7])));
	}

	/*****************************************************************************
	Method: hexDecode
	Parameters: s - the string to be converted
	Description: Takes a hexadecimal string and returns a binary string passed
		     back in an array of bytes.
	 Return: a - the converted byte array
	 Package Exceptions: None
	*****************************************************************************/
	private static byte[] hexDecode(String s)
	{
		int len = s.length();
		byte[] a = new byte [len/2];

		for (int i = 0; i < len; i+=2)
		{
			int n = Integer.parseInt(s.substring(i, i+2),16);
			if (n > 127)
				n -= 256;
			a[i/2] = (byte)n;
		}
		
		return a;
	} 
}
