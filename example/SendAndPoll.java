import java.util.Arrays;

import TALTATIX.ClientPolled;
import TALTATIX.IncomingFormat;
import TALTATIX.SMS;
import TALTATIX.SMSClientException;
import TALTATIX.SendSMS;

/** Example: sends three ways to the account given on the command line, then polls
    and prints the delivery receipts and incoming messages.
    Arguments: USERNAME PASSWORD OWNNUMBER
 */
public class SendAndPoll
{
	public static void main(String[] args)
	{
		try
		{
			SendSMS.initialise(args[0], args[1]);
			ClientPolled.initialise(args[0], args[1]);

			int id = SendSMS.sendSMS(args[2], "Example", "Hello from the example");
			System.out.println("One destination: " + id);

			int[] ids = SendSMS.sendSMS(new String[] { "447700900001", "447700900002",
				"447700900003" }, "Example", "Hello to three");
			System.out.println("Three destinations: " + Arrays.toString(ids));

			SMS sms = new SMS(new String[] { "447700900004" }, "Example", null,
				"Hello with a reference", null, "1", null, "ref42", null, null, null);
			System.out.println("SMS object: " + Arrays.toString(SendSMS.sendSMS(sms)));

			System.out.println();
			IncomingFormat.determineType(ClientPolled.poll());
		}
		catch (SMSClientException e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
